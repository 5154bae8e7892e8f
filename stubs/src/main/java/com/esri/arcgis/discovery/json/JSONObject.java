// Stand-in for the server platform's JSON object (com.esri.arcgis.discovery.json.JSONObject), on org.json;
// used by the portal licence manager (026).
package com.esri.arcgis.discovery.json;

public class JSONObject extends org.json.JSONObject {
    public JSONObject(String json) {
        super(json);
    }

    @Override
    public JSONObject getJSONObject(String key) {
        return new JSONObject(super.getJSONObject(key).toString());
    }
}
