// Stand-in for the GIS server site's manager (com.esri.arcgis.discovery.admin), not in the repo. The
// site is a directory: system property "arcgis.site.dir", else the sample site "site" on the class
// path (stubs/src/main/resources/site).
package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.admin.security.SiteSecurityManager;
import com.esri.arcgis.discovery.admin.security.TokenManager;

import java.io.File;
import java.net.URL;

public class SiteManager {

    public static final String SITE_DIR_PROPERTY = "arcgis.site.dir";

    private static final SiteManager INSTANCE = new SiteManager();

    public static SiteManager getInstance() {
        return INSTANCE;
    }

    /** The site directory. */
    public static File getSiteDirectory() {
        String dir = System.getProperty(SITE_DIR_PROPERTY);
        if (dir != null) {
            return new File(dir);
        }
        URL url = SiteManager.class.getClassLoader().getResource("site");
        if (url == null || !"file".equals(url.getProtocol())) {
            throw new IllegalStateException("No site directory: set -D" + SITE_DIR_PROPERTY + ".");
        }
        try {
            return new File(url.toURI());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public SiteSecurityManager getSecurityManager() {
        return SiteSecurityManager.getInstance();
    }

    public TokenManager getAdminTokenManager() {
        return TokenManager.ADMIN;
    }
}
