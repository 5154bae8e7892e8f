// Stand-in for the site role store (security/user-roles.properties: user=role,...) (com.esri.arcgis.discovery.admin.security.RoleStore, platform code not in this repository).
package com.esri.arcgis.discovery.admin.security;



import java.util.List;

public interface RoleStore {
    /** Adds the user's role names to roles (at most maxCount when maxCount > 0). */
    void getRolesForUser(String user, List<String> roles, String filter, int maxCount) throws AGSSecurityException;
}
