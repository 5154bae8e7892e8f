// Stand-in for the site user store (security/users.properties: user=password) (com.esri.arcgis.discovery.admin.security.UserStore, platform code not in this repository).
package com.esri.arcgis.discovery.admin.security;



public class UserStore {
    public boolean userExists(String username) {
        try { return username != null && SiteSecurityManager.read("users.properties").getProperty(username) != null; } catch (java.io.IOException e) { return false; }
    }
    public boolean authenticateUser(String username, String password) {
        try {
            String stored = username == null ? null : SiteSecurityManager.read("users.properties").getProperty(username);
            return stored != null && password != null && java.security.MessageDigest.isEqual(stored.getBytes(java.nio.charset.StandardCharsets.UTF_8), password.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } catch (java.io.IOException e) { return false; }
    }
}
