// Stand-in for a request to the hosted feature service engine (com.esri.sds.ftc.SDSRequest, platform code not in this repository).
package com.esri.sds.ftc;



import org.json.JSONObject;

public class SDSRequest {
    private Boolean compressResponse; private String etag; private JSONObject requestProperties;
    public void setCompressResponse(Boolean b) { compressResponse = b; }
    public void setCompressResponse(boolean b) { compressResponse = b; }
    public Boolean getCompressResponse() { return compressResponse; }
    public void setEtag(String e) { etag = e; }
    public String getEtag() { return etag; }
    public void setRequestProperties(JSONObject p) { requestProperties = p; }
    public JSONObject getRequestProperties() { return requestProperties; }
}
