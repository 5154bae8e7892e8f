// Stand-in for the site permission manager (security/permissions.json: resource path -> roles allowed) (com.esri.arcgis.discovery.admin.security.PermissionManager, platform code not in this repository).
package com.esri.arcgis.discovery.admin.security;



import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import java.io.File;
import org.json.JSONArray;
import org.json.JSONObject;

public class PermissionManager {
    private JSONObject permissions() {
        JSONObject j = ConfigStore.readJson(new File(SiteManager.getSiteDirectory(), "security/permissions.json"));
        return j == null ? new JSONObject() : j;
    }
    private static boolean lists(JSONArray a, String role) {
        for (int i = 0; a != null && i < a.length(); i++) if (a.getString(i).equalsIgnoreCase(role)) return true;
        return false;
    }
    /** The most specific entry decides: the service, else its folder, else the root "/". */
    public boolean checkPermission(String role, Resource resource, String operation) throws AGSSecurityException {
        if (role == null) return false;
        if (role.isEmpty()) role = SpecialRoles.esriEveryone.name();
        JSONObject p = permissions();
        String path = resource.getPath();
        String folder = "/".equals(resource.getFolderName()) ? "/" : resource.getFolderName();
        for (String key : new String[] { path, folder, "/" }) {
            if (p.has(key)) {
                JSONArray a = p.getJSONArray(key);
                return lists(a, role) || lists(a, SpecialRoles.esriEveryone.name()) || (!SpecialRoles.esriEveryone.name().equals(role) && lists(a, SpecialRoles.esriAuthenticated.name()));
            }
        }
        return false;
    }
    /** True when a folder itself is closed to the role but one of its services is open to it. */
    public boolean hasChildrenWithOpposingPermissions(String role, Resource folder, String operation) throws AGSSecurityException {
        if (role == null) return false;
        String prefix = "/".equals(folder.getFolderName()) ? "" : folder.getFolderName() + "/";
        for (String key : permissions().keySet()) {
            if (key.startsWith(prefix) && key.contains(".") && (prefix.isEmpty() ? !key.contains("/") : true)) {
                String rest = key.substring(prefix.length());
                String name = rest.substring(0, rest.lastIndexOf('.'));
                if (checkPermission(role, new Resource(folder.getFolderName(), name, rest.substring(rest.lastIndexOf('.') + 1)), operation)) return true;
            }
        }
        return false;
    }
}
