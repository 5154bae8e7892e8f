// Stand-in for the site security configuration, read from the site's security/security.properties (com.esri.arcgis.discovery.admin.security.SecurityConfig, platform code not in this repository).
package com.esri.arcgis.discovery.admin.security;



import java.util.Properties;

public class SecurityConfig {
    private final Properties properties;
    public SecurityConfig(Properties properties) { this.properties = properties; }
    public boolean isSecurityEnabled() { return Boolean.parseBoolean(properties.getProperty("securityEnabled", "false")); }
    public AuthenticationMode getAuthMode() { String m = properties.getProperty("authenticationMode"); return m == null ? null : AuthenticationMode.valueOf(m.trim()); }
    public AuthenticationTier getAuthTier() { String t = properties.getProperty("authenticationTier"); return t == null ? null : AuthenticationTier.valueOf(t.trim()); }
    public boolean isHttpEnabled() { return Boolean.parseBoolean(properties.getProperty("httpEnabled", "true")); }
    public boolean isSslEnabled() { return Boolean.parseBoolean(properties.getProperty("sslEnabled", "false")); }
    public boolean isVirtualDirsSecurityEnabled() { return Boolean.parseBoolean(properties.getProperty("virtualDirsSecurityEnabled", "false")); }
    /** The portal the site is federated with (properties portal.*), null when none. */
    public com.esri.arcgis.discovery.json.JSONObject getPortalProperties() {
        com.esri.arcgis.discovery.json.JSONObject j = new com.esri.arcgis.discovery.json.JSONObject();
        for (String k : properties.stringPropertyNames()) if (k.startsWith("portal.")) j.put(k.substring(7), properties.getProperty(k));
        return j.isEmpty() ? null : j;
    }
    public Properties getProperties() { return properties; }
}
