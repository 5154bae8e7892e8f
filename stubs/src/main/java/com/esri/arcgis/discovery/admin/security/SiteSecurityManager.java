// Stand-in for the site security manager over the site directory (com.esri.arcgis.discovery.admin.security.SiteSecurityManager, platform code not in this repository).
package com.esri.arcgis.discovery.admin.security;



import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import java.io.File;
import org.json.JSONArray;
import org.json.JSONObject;

public class SiteSecurityManager {
    public static SiteSecurityManager getInstance() { return new SiteSecurityManager(); }
    public SecurityConfig getSecurityConfig() { return SecurityFactory.getSecurityConfig(); }
    public ConfigStore getConfigStore() { return SiteManager.getInstance().getConfigStore(); }
    public UserStore getUserStore() { return SecurityFactory.newUserStore(); }
    public boolean isFederatedServer() { return getSecurityConfig().getAuthMode() == AuthenticationMode.ARCGIS_PORTAL_TOKEN; }
    public boolean validateUser(String username, String password) throws AdminException { return new UserStore().authenticateUser(username, password); }
    /** The highest privilege of the user's roles (security/roles.json), null when none. */
    public Privilege computePrivilegeForUser(String username) {
        JSONObject j = ConfigStore.readJson(new File(SiteManager.getSiteDirectory(), "security/roles.json"));
        JSONArray roles = j == null ? null : j.optJSONArray("roles");
        Privilege best = null;
        for (String r : new RoleStore().getRolesForUser(username)) {
            for (int i = 0; roles != null && i < roles.length(); i++) {
                JSONObject ro = roles.getJSONObject(i);
                if (ro.optString("rolename").equalsIgnoreCase(r)) {
                    Privilege p = Privilege.valueOf(ro.optString("privilege", "ACCESS"));
                    if (best == null || p.ordinal() < best.ordinal()) best = p;
                }
            }
        }
        return best;
    }
    public RoleStore getRoleStore() throws AdminException { return SecurityFactory.newRoleStore(); }
    public Privilege computePrivilegeForLoggedInUser(String username) throws AdminException { return username == null ? null : computePrivilegeForUser(username); }
}
