// Stand-in for the custom-data request helpers: provider name and parameters from the service JSON properties (com.esri.arcgis.customdata.rest.CDFRequestUtils, platform code not in this repository).
package com.esri.arcgis.customdata.rest;



import org.json.JSONObject;

public class CDFRequestUtils {
    public static String extractProviderNameFromServiceJSONProperties(JSONObject j) {
        JSONObject p = j.optJSONObject("customDataProviderInfo");
        return p == null ? j.optString("providerName", null) : p.optString("name", null);
    }
    public static JSONObject extractServiceParametersFromServiceJSONProperties(JSONObject j) {
        JSONObject p = j.optJSONObject("customDataProviderInfo");
        JSONObject s = p == null ? j.optJSONObject("serviceParameters") : p.optJSONObject("serviceParameters");
        return s == null ? new JSONObject() : s;
    }
}
