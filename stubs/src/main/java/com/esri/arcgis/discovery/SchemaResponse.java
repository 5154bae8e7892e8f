// Stand-in for the schema of a GIS engine service object (com.esri.arcgis.discovery.SchemaResponse, platform code not in this repository).
package com.esri.arcgis.discovery;



public class SchemaResponse implements java.io.Serializable {
    private final String response;
    public SchemaResponse(String response) { this.response = response; }
    public String getResponse() { return response; }
}
