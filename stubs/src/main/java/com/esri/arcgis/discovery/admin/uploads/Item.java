// Stand-in for an uploaded item of the site (uploads directory, <itemID>/item.json + the file or parts) (com.esri.arcgis.discovery.admin.uploads.Item, platform code not in this repository).
package com.esri.arcgis.discovery.admin.uploads;



import org.json.JSONObject;

public class Item {
    private String itemID, itemName, description, contentType, folderName, serviceName, serviceType, pathOnServer;
    private long date, size;
    private boolean committed;
    public String getItemID() { return itemID; }
    public void setItemID(String v) { itemID = v; }
    public String getItemName() { return itemName; }
    public void setItemName(String v) { itemName = v; }
    public String getDescription() { return description; }
    public void setDescription(String v) { description = v; }
    public String getContentType() { return contentType; }
    public void setContentType(String v) { contentType = v; }
    public long getDate() { return date; }
    public void setDate(long v) { date = v; }
    public long getSize() { return size; }
    public void setSize(long v) { size = v; }
    public boolean isCommitted() { return committed; }
    public void setCommitted(boolean v) { committed = v; }
    public String getPathOnServer() { return pathOnServer; }
    public void setPathOnServer(String v) { pathOnServer = v; }
    public void setService(String folder, String name, String type) { folderName = folder; serviceName = name; serviceType = type; }
    public String getServiceName() { return serviceName; }
    public String getServiceType() { return serviceType; }
    public String getFolderName() { return folderName; }

    public static com.esri.arcgis.discovery.json.JSONObject toJSON(Item i, boolean withPath) {
        com.esri.arcgis.discovery.json.JSONObject j = new com.esri.arcgis.discovery.json.JSONObject();
        j.put("itemID", i.itemID); j.put("itemName", i.itemName); j.put("description", i.description == null ? "" : i.description);
        j.put("date", i.date); j.put("committed", i.committed); j.put("size", i.size);
        if (i.contentType != null) j.put("contentType", i.contentType);
        if (i.serviceName != null) j.put("serviceName", i.serviceName);
        if (i.serviceType != null) j.put("serviceType", i.serviceType);
        if (withPath && i.pathOnServer != null) j.put("pathOnServer", i.pathOnServer);
        return j;
    }
    public static Item fromJSON(JSONObject j) {
        Item i = new Item();
        i.itemID = j.optString("itemID"); i.itemName = j.optString("itemName"); i.description = j.optString("description");
        i.date = j.optLong("date"); i.committed = j.optBoolean("committed"); i.size = j.optLong("size");
        i.contentType = j.optString("contentType", null); i.serviceName = j.optString("serviceName", null);
        i.serviceType = j.optString("serviceType", null); i.pathOnServer = j.optString("pathOnServer", null);
        i.folderName = j.optString("folderName", null);
        return i;
    }
    JSONObject store() { JSONObject j = new JSONObject(toJSON(this, true).toString()); if (folderName != null) j.put("folderName", folderName); return j; }
}
