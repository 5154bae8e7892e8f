// Stand-in for the GIS server site's admin client (com.esri.arcgis.discovery.admin.client), not in
// the repo. Server directories are the folders "directories/arcgis<type>" of the site directory.
package com.esri.arcgis.discovery.admin.client;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;

import java.io.File;
import java.util.Locale;

public class AdminClient {

    public AdminClient() {
    }

    /** The site's directories of the type: one, when its folder exists, else none. */
    public ServerDirectory[] getAllDirectories(ServerDirectoryType type) {
        File dir = new File(SiteManager.getSiteDirectory(), "directories" + File.separator + "arcgis" + type.name().toLowerCase(Locale.ROOT));
        if (!dir.isDirectory()) {
            return new ServerDirectory[0];
        }
        return new ServerDirectory[] { new ServerDirectory(dir.getAbsolutePath(), type) };
    }
}
