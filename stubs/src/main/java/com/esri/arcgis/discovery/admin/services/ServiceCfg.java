// Stand-in for a service configuration of the site (services/<folder>/<name>.<type>/service.json) (com.esri.arcgis.discovery.admin.services.ServiceCfg, platform code not in this repository).
package com.esri.arcgis.discovery.admin.services;



import com.esri.arcgis.discovery.admin.State;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceCfg {
    protected final JSONObject json;
    public ServiceCfg(JSONObject json) { this.json = json; }
    public String getName() { return json.optString("serviceName"); }
    public void setName(String name) { json.put("serviceName", name); }
    public String getType() { return json.optString("type"); }
    public void setType(String type) { json.put("type", type); }
    public String getFolderName() { return json.optString("folderName", "/"); }
    public boolean isDeprecated() { return json.optBoolean("deprecated", false); }
    public State getConfiguredState() {
        try { return State.valueOf(json.optString("configuredState", "STARTED").toUpperCase()); } catch (IllegalArgumentException e) { return State.UNKNOWN; }
    }
    public Map<String, Extension> getAllExtensions() {
        Map<String, Extension> m = new LinkedHashMap<>();
        JSONArray a = json.optJSONArray("extensions");
        if (a != null) for (int i = 0; i < a.length(); i++) { JSONObject e = a.getJSONObject(i); m.put(e.optString("typeName"), new Extension(e)); }
        return m;
    }
    public Extension getExtension(String type) { return getAllExtensions().get(type); }
}
