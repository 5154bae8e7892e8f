// Stand-in for the platform security factory over the site directory (com.esri.arcgis.discovery.admin.security.SecurityFactory, platform code not in this repository).
package com.esri.arcgis.discovery.admin.security;



import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.security.impl.ArcGISPortalIdentityStore;

public class SecurityFactory {
    public static SecurityConfig getSecurityConfig() { return SiteManager.getInstance().getConfigStore().getSecurityConfig(); }
    public static UserStore newUserStore() {
        SecurityConfig c = getSecurityConfig();
        if (c.getAuthMode() == AuthenticationMode.ARCGIS_PORTAL_TOKEN) {
            com.esri.arcgis.discovery.json.JSONObject p = c.getPortalProperties();
            return new ArcGISPortalIdentityStore(p == null ? new org.json.JSONObject() : new org.json.JSONObject(p.toString()));
        }
        return new UserStore();
    }
    public static RoleStore newRoleStore() { return new RoleStore(); }
    public static TokenManager newTokenManager() { return TokenManager.forServices(); }
    public static PermissionManager newPermissionManager() { return new PermissionManager(); }
}
