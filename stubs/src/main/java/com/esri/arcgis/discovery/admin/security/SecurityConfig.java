// Stand-in for the GIS server site's security configuration (com.esri.arcgis.discovery.admin.security),
// read from the site's security/security.properties.
package com.esri.arcgis.discovery.admin.security;

import java.util.Properties;

public class SecurityConfig {

    private final Properties properties;

    public SecurityConfig(Properties properties) {
        this.properties = properties;
    }

    public boolean isSecurityEnabled() {
        return Boolean.parseBoolean(properties.getProperty("securityEnabled", "false"));
    }

    public AuthenticationMode getAuthMode() {
        String mode = properties.getProperty("authenticationMode");
        return mode == null ? null : AuthenticationMode.valueOf(mode);
    }

    public AuthenticationTier getAuthTier() {
        String tier = properties.getProperty("authenticationTier");
        return tier == null ? null : AuthenticationTier.valueOf(tier);
    }
}
