// Stand-in for the admin REST configuration cache (com.esri.arcgis.discovery.admin.system.handlers.RestConfigManager, platform code not in this repository).
package com.esri.arcgis.discovery.admin.system.handlers;

import com.esri.arcgis.discovery.admin.AdminException;

public class RestConfigManager {
    /** The admin side keeps no REST cache in this stand-in; a missing service is an error. */
    public static void clearRestCache(String folder, String service, String type) throws AdminException {
        if (com.esri.arcgis.discovery.admin.SiteManager.getInstance().getConfigStore().getService(folder == null ? "/" : folder, service, type) == null)
            throw new AdminException("Service '" + service + "." + type + "' does not exist.");
    }
}
