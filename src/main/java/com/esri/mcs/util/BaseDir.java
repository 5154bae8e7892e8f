/*
 * Derives a base directory by taking the first system directory reported by the admin client and
 * dropping the last segment of its path.
 */
package com.esri.mcs.util;

import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.commons.web.data.util.WebUtil;

import java.io.File;

public class BaseDir {

    private BaseDir() {
    }

    public static String getBaseDir() throws Exception {
        AdminClient adminClient = new AdminClient();
        ServerDirectory[] dirs = adminClient.getAllDirectories(ServerDirectoryType.SYSTEM);
        String baseDir = null;
        if (dirs != null && dirs.length > 0 && !WebUtil.isBlank((baseDir = dirs[0].getDirectoryPath()))) {
            // Cuts at the last File.separator, so /srv/dirs/system becomes /srv/dirs; no
            // directories or a blank path returns null instead.
            return baseDir.substring(0, baseDir.lastIndexOf(File.separator));
        }
        return null;
    }
}
