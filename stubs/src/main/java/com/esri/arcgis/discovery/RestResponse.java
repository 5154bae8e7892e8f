// Stand-in for the answer of a GIS engine service object to a REST request (com.esri.arcgis.discovery.RestResponse, platform code not in this repository).
package com.esri.arcgis.discovery;



public class RestResponse implements java.io.Serializable {
    private final byte[] response; private final String responseProperties;
    public RestResponse(byte[] response, String responseProperties) { this.response = response; this.responseProperties = responseProperties; }
    public byte[] getResponse() { return response; }
    public String getResponseProperties() { return responseProperties; }
}
