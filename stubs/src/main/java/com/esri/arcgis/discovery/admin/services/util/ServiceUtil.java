// Stand-in for the platform service helpers (com.esri.arcgis.discovery.admin.services.util.ServiceUtil, platform code not in this repository).
package com.esri.arcgis.discovery.admin.services.util;



public class ServiceUtil {
    /** Metrics are on when site.json systemProperties has "metricsEnabled": true. */
    public static boolean isMetricsEnabled() {
        return com.esri.arcgis.discovery.admin.SiteManager.getInstance().getConfigStore().getSystemProperties().optBoolean("metricsEnabled", false);
    }
}
