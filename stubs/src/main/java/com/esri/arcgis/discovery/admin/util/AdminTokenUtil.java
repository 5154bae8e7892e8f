// Stand-in for the platform admin token constants (com.esri.arcgis.discovery.admin.util.AdminTokenUtil, platform code not in this repository).
package com.esri.arcgis.discovery.admin.util;



public class AdminTokenUtil {
    public static final String ADMIN_REFERER = "admin-referer";
    /** An admin token of the site's primary administrator (site.json "primaryAdministrator"), valid for the short timeout. */
    public static String generateAdminToken(com.esri.arcgis.discovery.admin.store.ConfigStore store) throws Exception {
        com.esri.arcgis.discovery.admin.security.TokenParams p = new com.esri.arcgis.discovery.admin.security.TokenParams();
        p.setUsername(store.getSite().optString("primaryAdministrator", "admin"));
        return com.esri.arcgis.discovery.admin.security.TokenManager.forAdmin().generateToken(p).getTokenString();
    }
}
