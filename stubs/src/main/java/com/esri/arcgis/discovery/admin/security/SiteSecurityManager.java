// Stand-in for the site security manager. It reads the site directory's security folder: security.properties (securityEnabled, authenticationMode, authenticationTier, webAdaptorSharedSecret, tokenSecret, shortTimeout), users.properties (user=password), user-roles.properties (user=role,...), role-privileges.properties (role=ADMINISTER|PUBLISH|ACCESS), permissions.properties (resource=roles) (com.esri.arcgis.discovery.admin.security.SiteSecurityManager, platform code not in this repository).
package com.esri.arcgis.discovery.admin.security;



import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import java.io.*;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class SiteSecurityManager {
    private static final SiteSecurityManager INSTANCE = new SiteSecurityManager();
    public static SiteSecurityManager getInstance() { return INSTANCE; }

    static Properties read(String name) throws IOException {
        Properties properties = new Properties();
        File file = new File(SiteManager.getSiteDirectory(), "security" + File.separator + name);
        if (file.isFile()) try (InputStream in = new FileInputStream(file)) { properties.load(in); }
        return properties;
    }

    public SecurityConfig getSecurityConfig() throws AdminException {
        try { return new SecurityConfig(read("security.properties")); } catch (IOException e) { throw new AdminException("Could not read the security configuration.", e); }
    }
    public String getWebAdaptorSharedSecret() throws IOException { return read("security.properties").getProperty("webAdaptorSharedSecret"); }
    public ConfigStore getConfigStore() { return SiteManager.getInstance().getConfigStore(); }
    public UserStore getUserStore() { return SecurityFactory.newUserStore(); }
    public boolean isFederatedServer() { return SecurityFactory.getSecurityConfig().getAuthMode() == AuthenticationMode.ARCGIS_PORTAL_TOKEN; }
    public boolean validateUser(String user, String password) throws AdminException { return new UserStore().authenticateUser(user, password); }

    public RoleStore getRoleStore() {
        return (user, roles, filter, maxCount) -> {
            try {
                String names = user == null ? null : read("user-roles.properties").getProperty(user);
                if (names != null) for (String role : names.split(","))
                    if (!role.trim().isEmpty() && (maxCount <= 0 || roles.size() < maxCount)) roles.add(role.trim());
            } catch (IOException e) { throw new AGSSecurityException("Could not read the roles.", e); }
        };
    }
    public static List<String> rolesOf(String user) {
        List<String> roles = new ArrayList<>();
        try { INSTANCE.getRoleStore().getRolesForUser(user, roles, null, -1); } catch (AGSSecurityException e) { }
        return roles;
    }

    /** The highest privilege among the user's roles; null when none gives one. */
    public Privilege computePrivilegeForUser(String user) {
        Properties privileges;
        try { privileges = read("role-privileges.properties"); } catch (IOException e) { return null; }
        Privilege best = null;
        for (String role : rolesOf(user)) {
            String name = privileges.getProperty(role);
            if (name != null) {
                Privilege p = Privilege.valueOf(name.trim());
                if (best == null || p.ordinal() < best.ordinal()) best = p;
            }
        }
        return best;
    }
    public Privilege computePrivilegeForLoggedInUser(String user) throws AdminException { return user == null ? null : computePrivilegeForUser(user); }
}
