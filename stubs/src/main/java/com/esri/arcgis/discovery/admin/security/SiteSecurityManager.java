// Stand-in for the GIS server site's security manager (com.esri.arcgis.discovery.admin.security). It
// reads the site directory's security folder: security.properties (securityEnabled,
// authenticationMode, authenticationTier, webAdaptorSharedSecret, tokenSecret), users.properties
// (user=password), user-roles.properties (user=role,...) and role-privileges.properties
// (role=ADMINISTER|PUBLISH|ACCESS).
package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.admin.SiteManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

public class SiteSecurityManager {

    private static final SiteSecurityManager INSTANCE = new SiteSecurityManager();

    public static SiteSecurityManager getInstance() {
        return INSTANCE;
    }

    static Properties read(String name) throws IOException {
        Properties properties = new Properties();
        File file = new File(SiteManager.getSiteDirectory(), "security" + File.separator + name);
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            }
        }
        return properties;
    }

    public SecurityConfig getSecurityConfig() throws IOException {
        return new SecurityConfig(read("security.properties"));
    }

    public String getWebAdaptorSharedSecret() throws IOException {
        return read("security.properties").getProperty("webAdaptorSharedSecret");
    }

    public boolean validateUser(String user, String password) throws IOException {
        String stored = user == null ? null : read("users.properties").getProperty(user);
        return stored != null && stored.equals(password);
    }

    public RoleStore getRoleStore() {
        return new RoleStore() {
            @Override
            public void getRolesForUser(String user, List<String> roles, String filter, int maxCount) throws IOException {
                String names = read("user-roles.properties").getProperty(user);
                if (names != null) {
                    for (String role : names.split(",")) {
                        if (!role.trim().isEmpty() && (maxCount <= 0 || roles.size() < maxCount)) {
                            roles.add(role.trim());
                        }
                    }
                }
            }
        };
    }

    /** The highest privilege among the user's roles; null when none gives one. */
    public Privilege computePrivilegeForUser(String user) throws Exception {
        List<String> roles = new java.util.ArrayList<String>();
        getRoleStore().getRolesForUser(user, roles, null, -1);
        Properties privileges = read("role-privileges.properties");
        Privilege best = null;
        for (String role : roles) {
            String name = privileges.getProperty(role);
            if (name != null) {
                Privilege privilege = Privilege.valueOf(name.trim());
                if (best == null || privilege.ordinal() < best.ordinal()) {
                    best = privilege;
                }
            }
        }
        return best;
    }
}
