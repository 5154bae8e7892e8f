// Stand-in for the platform JSON object: org.json with the same text form (com.esri.arcgis.discovery.json.JSONObject, platform code not in this repository).
package com.esri.arcgis.discovery.json;



public class JSONObject extends org.json.JSONObject {
    public JSONObject() { super(); }
    public JSONObject(String json) throws org.json.JSONException { super(json); }
    public JSONObject(java.util.Map<String, ?> map) { super(map); }
}
