// Stand-in for a registered data item of the site (site.json "dataItems") (com.esri.arcgis.discovery.admin.dataspace.DataItem, platform code not in this repository).
package com.esri.arcgis.discovery.admin.dataspace;



public class DataItem {
    private final org.json.JSONObject json;
    public DataItem(org.json.JSONObject json) { this.json = json; }
    public String getId() { return json.optString("id"); }
    public String getPath() { return json.optString("path"); }
    public String getProvider() { return json.optString("provider", ""); }
    public DataItemType getType() { return DataItemType.valueOf(json.optString("type", "FOLDER")); }
    /** A relative info "path" names a folder of the site directory and is given as its full path. */
    public com.esri.arcgis.discovery.json.JSONObject getInfo() {
        org.json.JSONObject i = json.optJSONObject("info");
        i = new org.json.JSONObject(i == null ? "{}" : i.toString());
        String p = i.optString("path", "");
        if (!p.isEmpty() && !new java.io.File(p).isAbsolute())
            i.put("path", new java.io.File(com.esri.arcgis.discovery.admin.SiteManager.getSiteDirectory(), p).getAbsolutePath());
        return new com.esri.arcgis.discovery.json.JSONObject(i.toString());
    }
    public com.esri.arcgis.discovery.json.JSONObject toJson() { return new com.esri.arcgis.discovery.json.JSONObject(json.toString()); }
    public String toString() { return json.toString(); }
}
