// Stand-in for the platform JSON object: org.json with the same text form (com.esri.arcgis.discovery.json.JSONObject,
// platform code not in this repository); used by the REST app and the portal licence manager (026).
package com.esri.arcgis.discovery.json;

public class JSONObject extends org.json.JSONObject {
    public JSONObject() { super(); }
    public JSONObject(String json) throws org.json.JSONException { super(json); }
    public JSONObject(java.util.Map<String, ?> map) { super(map); }

    @Override
    public JSONObject getJSONObject(String key) {
        return new JSONObject(super.getJSONObject(key).toString());
    }
}
