// Stand-in for the security factory of the site (com.esri.arcgis.discovery.admin.security.SecurityFactory, platform code not in this repository).
package com.esri.arcgis.discovery.admin.security;



import com.esri.arcgis.discovery.admin.security.impl.ArcGISPortalIdentityStore;

public final class SecurityFactory {
    private SecurityFactory() { }
    public static SecurityConfig getSecurityConfig() {
        try { return SiteSecurityManager.getInstance().getSecurityConfig(); } catch (com.esri.arcgis.discovery.admin.AdminException e) { throw new IllegalStateException(e.getMessage(), e); }
    }
    public static UserStore newUserStore() {
        SecurityConfig c = getSecurityConfig();
        if (c.getAuthMode() == AuthenticationMode.ARCGIS_PORTAL_TOKEN) {
            java.util.Properties p = new java.util.Properties();
            com.esri.arcgis.discovery.json.JSONObject j = c.getPortalProperties();
            if (j != null) for (String k : j.keySet()) p.setProperty(k, j.getString(k));
            return new ArcGISPortalIdentityStore(p);
        }
        return new UserStore();
    }
    public static RoleStore newRoleStore() { return SiteSecurityManager.getInstance().getRoleStore(); }
    public static TokenManager newTokenManager() { return TokenManager.forServices(); }
    public static PermissionManager newPermissionManager() { return new PermissionManager(); }
}
