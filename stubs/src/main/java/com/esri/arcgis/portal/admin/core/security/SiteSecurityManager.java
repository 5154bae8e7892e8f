// Stand-in for the portal platform (com.esri.arcgis.portal), used by the portal beans (026): the site's security settings.
package com.esri.arcgis.portal.admin.core.security;

import org.json.JSONObject;

import com.esri.arcgis.portal.admin.core.security.oauth.AppsInfo;

public class SiteSecurityManager {
    private final JSONObject properties;

    public SiteSecurityManager(JSONObject properties) {
        this.properties = properties == null ? new JSONObject() : properties;
    }

    public SiteSecurityManager getSecurityConfig() {
        return this;
    }

    public JSONObject getProperties() {
        return properties;
    }

    public SiteSecurityManager getOAuthAppsManager() {
        return this;
    }

    /** No OAuth apps are registered in the sample site. */
    public AppsInfo queryAppsInfo(String appId, String owner) {
        return null;
    }
}
