// Stand-in for the platform JSON array: org.json with the same text form (com.esri.arcgis.discovery.json.JSONArray, platform code not in this repository).
package com.esri.arcgis.discovery.json;



public class JSONArray extends org.json.JSONArray {
    public JSONArray() { super(); }
    public JSONArray(String json) throws org.json.JSONException { super(json); }
    public JSONArray(java.util.Collection<?> c) { super(c); }
}
