// Stand-in for a schema request to a GIS engine service object (com.esri.arcgis.discovery.SchemaRequest, platform code not in this repository).
package com.esri.arcgis.discovery;



public class SchemaRequest implements java.io.Serializable {
    private final RequestTarget target; private String extension;
    public SchemaRequest(RequestTarget target) { this.target = target; }
    public RequestTarget getTarget() { return target; }
    public void setExtension(String e) { extension = e; }
    public String getExtension() { return extension; }
}
