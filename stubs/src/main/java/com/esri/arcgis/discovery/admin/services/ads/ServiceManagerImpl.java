// Stand-in for the relational-catalog service helpers (com.esri.arcgis.discovery.admin.services.ads.ServiceManagerImpl, platform code not in this repository).
package com.esri.arcgis.discovery.admin.services.ads;



public class ServiceManagerImpl {
    public static ServiceManagerImpl getInstance() { return new ServiceManagerImpl(); }
    /** The relational data store type id of a relational catalog service configuration. */
    public static String getRelationalTypeId(com.esri.arcgis.discovery.json.JSONObject serviceJson) {
        if (serviceJson == null) return null;
        org.json.JSONObject p = serviceJson.optJSONObject("jsonProperties");
        return p != null && p.has("relationalTypeId") ? p.optString("relationalTypeId") : serviceJson.optString("relationalTypeId", null);
    }
    /** Decrypts the {crypt} values of the user properties JSON. */
    public String decryptRelationalCatalogServiceUserProperties(String json) throws Exception {
        org.json.JSONObject j = new org.json.JSONObject(json);
        com.esri.arcgis.discovery.security.Cryptographer c = new com.esri.arcgis.discovery.security.Cryptographer();
        for (String k : j.keySet()) if (j.get(k) instanceof String) j.put(k, c.decryptWithPrefix(j.getString(k)));
        return j.toString();
    }
}
