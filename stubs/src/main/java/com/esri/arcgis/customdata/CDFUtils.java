// Stand-in for the custom-data helpers (com.esri.arcgis.customdata.CDFUtils, platform code not in this repository).
package com.esri.arcgis.customdata;



public class CDFUtils {
    public static org.json.JSONObject toJSONObject(String s) { return s == null || s.isEmpty() ? new org.json.JSONObject() : new org.json.JSONObject(s); }
}
