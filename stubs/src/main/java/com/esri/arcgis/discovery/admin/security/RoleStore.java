// Stand-in for the site role store (roles of each user in security/users.json) (com.esri.arcgis.discovery.admin.security.RoleStore, platform code not in this repository).
package com.esri.arcgis.discovery.admin.security;



import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public class RoleStore extends UserStore {
    public void getRolesForUser(String username, List<String> roles, Object filter, int maxCount) throws AGSSecurityException {
        JSONObject u = findUser(username);
        if (u == null) return;
        JSONArray r = u.optJSONArray("roles");
        if (r != null) for (int i = 0; i < r.length() && (maxCount < 0 || roles.size() < maxCount); i++) roles.add(r.getString(i));
    }
    public String[] getRolesForUser(String username) {
        List<String> l = new java.util.ArrayList<>();
        try { getRolesForUser(username, l, null, -1); } catch (AGSSecurityException e) { }
        return l.toArray(new String[0]);
    }
}
