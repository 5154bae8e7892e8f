// Stand-in for the site permission manager (security/permissions.properties: resource path = roles allowed; "/" is the root, "folder", "[folder/]name.Type") (com.esri.arcgis.discovery.admin.security.PermissionManager, platform code not in this repository).
package com.esri.arcgis.discovery.admin.security;



import java.util.Properties;

public class PermissionManager {
    private static Properties permissions() throws AGSSecurityException {
        try { return SiteSecurityManager.read("permissions.properties"); } catch (java.io.IOException e) { throw new AGSSecurityException("Could not read the permissions.", e); }
    }
    private static boolean lists(String roles, String role) {
        for (String r : roles.split(",")) if (r.trim().equalsIgnoreCase(role)) return true;
        return false;
    }
    /** The most specific entry decides: the service, else its folder, else the root "/". */
    public boolean checkPermission(String role, Resource resource, String operation) throws AGSSecurityException {
        if (role == null) return false;
        if (role.isEmpty()) role = SpecialRoles.esriEveryone.name();
        Properties p = permissions();
        for (String key : new String[] { resource.getPath(), resource.getFolderName(), "/" }) {
            String roles = p.getProperty(key);
            if (roles != null)
                return lists(roles, role) || lists(roles, SpecialRoles.esriEveryone.name())
                    || (!SpecialRoles.esriEveryone.name().equals(role) && lists(roles, SpecialRoles.esriAuthenticated.name()));
        }
        return false;
    }
    /** True when one of the folder's services is open to the role. */
    public boolean hasChildrenWithOpposingPermissions(String role, Resource folder, String operation) throws AGSSecurityException {
        if (role == null) return false;
        String prefix = "/".equals(folder.getFolderName()) ? "" : folder.getFolderName() + "/";
        for (String key : permissions().stringPropertyNames()) {
            if (!key.startsWith(prefix) || !key.contains(".")) continue;
            String rest = key.substring(prefix.length());
            if (rest.contains("/")) continue;
            Resource r = new Resource(folder.getFolderName(), rest.substring(0, rest.lastIndexOf('.')), rest.substring(rest.lastIndexOf('.') + 1));
            if (checkPermission(role, r, operation)) return true;
        }
        return false;
    }
}
