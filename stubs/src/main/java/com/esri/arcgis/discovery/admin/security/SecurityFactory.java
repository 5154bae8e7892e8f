// Stand-in for the GIS server site's security factory (com.esri.arcgis.discovery.admin.security).
package com.esri.arcgis.discovery.admin.security;

public final class SecurityFactory {

    private SecurityFactory() {
    }

    public static SecurityConfig getSecurityConfig() throws Exception {
        return SiteSecurityManager.getInstance().getSecurityConfig();
    }
}
