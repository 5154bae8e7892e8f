// Stand-in for a server object extension of a service configuration (com.esri.arcgis.discovery.admin.services.Extension, platform code not in this repository).
package com.esri.arcgis.discovery.admin.services;



import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;

public class Extension {
    private final JSONObject json;
    public Extension(JSONObject json) { this.json = json; }
    public String getType() { return json.optString("typeName"); }
    public boolean isEnabled() { return json.optBoolean("enabled", false); }
    public String getCapabilities() { return json.optString("capabilities", ""); }
    public Map<String, Object> getExtensionProperties() {
        JSONObject p = json.optJSONObject("properties");
        return p == null ? new HashMap<>() : p.toMap();
    }
    public String getExtensionProperty(String name) {
        JSONObject p = json.optJSONObject("properties");
        return p == null || !p.has(name) ? null : String.valueOf(p.get(name));
    }
    public JSONObject toJSON() { return json; }
    /** The extension's own limit, else that of its provider's default (0 = none). */
    public int getComputedMaxUploadFileSize(String provider) { return json.optInt("maxUploadFileSize", 0); }
    public String getComputedAllowedUploadFileTypes(String provider) { return json.optString("allowedUploadFileTypes", null); }
}
