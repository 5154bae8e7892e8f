// Stand-in for a registered data item of the site (site.json "dataItems") (com.esri.arcgis.discovery.admin.dataspace.DataItem, platform code not in this repository).
package com.esri.arcgis.discovery.admin.dataspace;



public class DataItem {
    private final org.json.JSONObject json;
    public DataItem(org.json.JSONObject json) { this.json = json; }
    public String getId() { return json.optString("id"); }
    public String getPath() { return json.optString("path"); }
    public String getProvider() { return json.optString("provider", ""); }
    public DataItemType getType() { return DataItemType.valueOf(json.optString("type", "FOLDER")); }
    public com.esri.arcgis.discovery.json.JSONObject getInfo() {
        org.json.JSONObject i = json.optJSONObject("info");
        return new com.esri.arcgis.discovery.json.JSONObject(i == null ? "{}" : i.toString());
    }
    public com.esri.arcgis.discovery.json.JSONObject toJson() { return new com.esri.arcgis.discovery.json.JSONObject(json.toString()); }
    public String toString() { return json.toString(); }
}
