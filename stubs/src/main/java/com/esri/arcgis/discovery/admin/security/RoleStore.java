// Stand-in for the GIS server site's role store (com.esri.arcgis.discovery.admin.security).
package com.esri.arcgis.discovery.admin.security;

import java.util.List;

public interface RoleStore {

    /** Adds the user's role names to roles (at most maxCount when maxCount > 0). */
    void getRolesForUser(String user, List<String> roles, String filter, int maxCount) throws Exception;
}
