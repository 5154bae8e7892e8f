// Stand-in for the portal platform (com.esri.arcgis.portal), used by the portal beans (026): the portal site. It reads a site JSON file named by the system property
// gw.portal.site (systemProperties, webAdaptors, securityProperties, licenseInfo); without one the site is not initialized.
package com.esri.arcgis.portal.admin.core.site;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;

import com.esri.arcgis.portal.admin.core.security.SiteSecurityManager;
import com.esri.arcgis.portal.admin.core.system.SystemManager;

public class SiteManager {
    private final JSONObject site;

    private SiteManager(JSONObject site) {
        this.site = site;
    }

    /** Reads the site file on each call, so a changed file is seen (as the portal's config store is). */
    public static SiteManager getInstance() {
        String path = System.getProperty("gw.portal.site");
        try {
            return new SiteManager(path == null ? null : new JSONObject(new String(Files.readAllBytes(Paths.get(path)), "UTF-8")));
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the portal site " + path, e);
        }
    }

    public boolean isSiteInitialized() {
        return site != null;
    }

    public SystemManager getSystemManager() {
        return site == null ? null : new SystemManager(site);
    }

    public SiteSecurityManager getSiteSecurityManager() {
        return site == null ? null : new SiteSecurityManager(site.optJSONObject("securityProperties"));
    }
}
