// Stand-in for the site user store (security/users.json: user name, salt, SHA-256 of salt+password, roles) (com.esri.arcgis.discovery.admin.security.UserStore, platform code not in this repository).
package com.esri.arcgis.discovery.admin.security;



import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import org.json.JSONArray;
import org.json.JSONObject;

public class UserStore {
    protected JSONObject findUser(String username) {
        JSONObject j = ConfigStore.readJson(new File(SiteManager.getSiteDirectory(), "security/users.json"));
        JSONArray users = j == null ? null : j.optJSONArray("users");
        if (users == null || username == null) return null;
        for (int i = 0; i < users.length(); i++) if (username.equalsIgnoreCase(users.getJSONObject(i).optString("username"))) return users.getJSONObject(i);
        return null;
    }
    public boolean userExists(String username) { return findUser(username) != null; }
    public boolean authenticateUser(String username, String password) {
        JSONObject u = findUser(username);
        if (u == null || password == null) return false;
        try {
            byte[] h = MessageDigest.getInstance("SHA-256").digest((u.optString("salt") + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder b = new StringBuilder(); for (byte x : h) b.append(String.format("%02x", x));
            return MessageDigest.isEqual(b.toString().getBytes(StandardCharsets.US_ASCII), u.optString("password").toLowerCase().getBytes(StandardCharsets.US_ASCII));
        } catch (Exception e) { return false; }
    }
}
