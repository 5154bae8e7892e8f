// Stand-in for the data items of the site (site.json "dataItems") (com.esri.arcgis.discovery.admin.dataspace.DataspaceManager, platform code not in this repository).
package com.esri.arcgis.discovery.admin.dataspace;



import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DataspaceManager {
    private static List<DataItem> all() {
        List<DataItem> out = new ArrayList<>();
        org.json.JSONArray a = com.esri.arcgis.discovery.admin.SiteManager.getInstance().getConfigStore().getSite().optJSONArray("dataItems");
        for (int i = 0; a != null && i < a.length(); i++) out.add(new DataItem(a.getJSONObject(i)));
        return out;
    }
    public DataItem findItemById(String id, boolean decrypt) throws com.esri.arcgis.discovery.admin.AdminException { for (DataItem d : all()) if (d.getId().equals(id)) return d; return null; }
    public DataItem findItemByPath(String path) { for (DataItem d : all()) if (d.getPath().equals(path)) return d; return null; }
    public Collection<DataItem> findItems(DataItemFilter f) { List<DataItem> out = new ArrayList<>(); for (DataItem d : all()) if (f.accept(d)) out.add(d); return out; }
    /** The manifest of a data item: its "manifest" in site.json (datasets of a big-data file share), else empty. */
    public com.esri.arcgis.discovery.json.JSONObject getDataItemManifest(String path, boolean decrypt) {
        DataItem d = findItemByPath(path);
        org.json.JSONObject m = d == null ? null : new org.json.JSONObject(d.toString()).optJSONObject("manifest");
        return new com.esri.arcgis.discovery.json.JSONObject(m == null ? "{}" : m.toString());
    }
}
