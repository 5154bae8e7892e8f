// Stand-in for the custom-data provider info of a service (com.esri.arcgis.customdata.entities.CDFServiceJSONProviderInfo, platform code not in this repository).
package com.esri.arcgis.customdata.entities;



import org.json.JSONObject;

public class CDFServiceJSONProviderInfo {
    private final JSONObject json;
    private CDFServiceJSONProviderInfo(JSONObject json) { this.json = json; }
    public static CDFServiceJSONProviderInfo fromServiceJSONProperties(String s) {
        JSONObject j = new JSONObject(s);
        JSONObject p = j.optJSONObject("customDataProviderInfo");
        return new CDFServiceJSONProviderInfo(p == null ? j : p);
    }
    public String name() { return json.optString("name", json.optString("providerName", null)); }
    public JSONObject serviceParameters() { JSONObject s = json.optJSONObject("serviceParameters"); return s == null ? new JSONObject() : s; }
    public boolean forwardUserIdentity() { return json.optBoolean("forwardUserIdentity", false); }
}
