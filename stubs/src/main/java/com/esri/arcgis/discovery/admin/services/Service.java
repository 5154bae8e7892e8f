// Stand-in for a service of the site with its full configuration (com.esri.arcgis.discovery.admin.services.Service, platform code not in this repository).
package com.esri.arcgis.discovery.admin.services;



import java.util.HashMap;
import java.util.Map;

public class Service extends ServiceCfg {
    public Service(org.json.JSONObject json) { super(json); }
    public Service(com.esri.arcgis.discovery.json.JSONObject json, boolean validate, boolean computeDefaults) { super(new org.json.JSONObject(json.toString())); }
    public String getProvider() { return json.optString("provider", "ArcObjects11"); }
    public String getCapabilities() { return json.optString("capabilities", ""); }
    public String getDescription() { return json.optString("description", ""); }
    public String getPortalItemId() { return json.optString("portalItemId", null); }
    public String getPortalItemIdForNonHostedService() { return getPortalItemId(); }
    public int getComputedMaxUploadFileSize() { return json.optInt("maxUploadFileSize", 0); }
    public String getComputedAllowedUploadFileTypes() { return json.optString("allowedUploadFileTypes", null); }
    private org.json.JSONObject props() { org.json.JSONObject p = json.optJSONObject("properties"); return p == null ? new org.json.JSONObject() : p; }
    /** A relative "cacheDir" names a folder of the site directory (as site.json's directories do) and is given as its full path. */
    public Map<String, Object> getServiceProperties() {
        Map<String, Object> m = props().toMap();
        Object c = m.get("cacheDir");
        if (c instanceof String && !((String) c).isEmpty() && !new java.io.File((String) c).isAbsolute())
            m.put("cacheDir", new java.io.File(com.esri.arcgis.discovery.admin.SiteManager.getSiteDirectory(), (String) c).getAbsolutePath());
        return m;
    }
    public String getServiceProperty(String name) { return props().has(name) ? String.valueOf(props().get(name)) : null; }
    public com.esri.arcgis.discovery.json.JSONObject getJsonProperties() {
        org.json.JSONObject p = json.optJSONObject("jsonProperties");
        return new com.esri.arcgis.discovery.json.JSONObject(p == null ? "{}" : p.toString());
    }
    public com.esri.arcgis.discovery.json.JSONObject getProviderProperties() {
        org.json.JSONObject p = json.optJSONObject("providerProperties");
        return new com.esri.arcgis.discovery.json.JSONObject(p == null ? "{}" : p.toString());
    }
    public PortalProperties getPortalProperties() {
        org.json.JSONObject p = json.optJSONObject("portalProperties");
        return p == null ? null : new PortalProperties(p.toString());
    }
    public com.esri.arcgis.discovery.json.JSONObject toJSON(boolean withDefaults) { return new com.esri.arcgis.discovery.json.JSONObject(json.toString()); }
    public org.json.JSONObject raw() { return json; }
}
