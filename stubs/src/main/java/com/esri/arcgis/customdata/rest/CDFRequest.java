// Stand-in for a request to a custom-data provider (com.esri.arcgis.customdata.rest.CDFRequest, platform code not in this repository).
package com.esri.arcgis.customdata.rest;



import org.json.JSONObject;

public class CDFRequest {
    private final JSONObject json;
    private CDFRequest(JSONObject j) { json = j; }
    public JSONObject toJSON() { return json; }
    public String getHost() { return json.optString("host"); }
    public String getPort() { return json.optString("port"); }
    public String getProtocol() { return json.optString("protocol", "http"); }
    public static class Builder {
        private final JSONObject j = new JSONObject();
        public Builder host(String v) { j.put("host", v); return this; }
        public Builder protocol(String v) { j.put("protocol", v); return this; }
        public Builder port(String v) { j.put("port", v); return this; }
        public Builder httpMethod(String v) { j.put("httpMethod", v); return this; }
        public Builder restApiParams(Object params, String format) { j.put("params", params); j.put("f", format); return this; }
        public Builder capabilities(String v) { j.put("capabilities", v); return this; }
        public Builder resourceName(String v) { j.put("resourceName", v); return this; }
        public Builder operationName(String v) { j.put("operationName", v); return this; }
        public Builder providerName(String v) { j.put("providerName", v); return this; }
        public Builder serviceParameters(JSONObject v) { j.put("serviceParameters", v); return this; }
        public Builder userIdentity(CDFRequestUser v) { if (v != null) j.put("user", v.toJSON()); return this; }
        public Builder forwardUserIdentity(boolean v) { j.put("forwardUserIdentity", v); return this; }
        public Builder adminOperation(boolean v) { j.put("adminOperation", v); return this; }
        public Builder apiKey(String v) { j.put("apiKey", v); return this; }
        public CDFRequest build() { return new CDFRequest(j); }
    }
}
