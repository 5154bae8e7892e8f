// Stand-in for the site security configuration (site.json "security") (com.esri.arcgis.discovery.admin.security.SecurityConfig, platform code not in this repository).
package com.esri.arcgis.discovery.admin.security;



import org.json.JSONObject;

public class SecurityConfig {
    private final JSONObject json;
    public SecurityConfig(JSONObject json) { this.json = json; }
    public boolean isSecurityEnabled() { return json.optBoolean("securityEnabled", true); }
    public AuthenticationMode getAuthMode() { return AuthenticationMode.valueOf(json.optString("authenticationMode", "ARCGIS_TOKEN")); }
    public AuthenticationTier getAuthTier() { return AuthenticationTier.valueOf(json.optString("authenticationTier", "GIS_SERVER")); }
    public boolean isHttpEnabled() { return json.optBoolean("httpEnabled", true); }
    public boolean isSslEnabled() { return json.optBoolean("sslEnabled", false); }
    public boolean isVirtualDirsSecurityEnabled() { return json.optBoolean("virtualDirsSecurityEnabled", false); }
    public com.esri.arcgis.discovery.json.JSONObject getPortalProperties() {
        JSONObject p = json.optJSONObject("portalProperties");
        return p == null ? null : new com.esri.arcgis.discovery.json.JSONObject(p.toString());
    }
}
