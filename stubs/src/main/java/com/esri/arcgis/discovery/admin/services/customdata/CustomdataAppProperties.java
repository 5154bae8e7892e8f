// Stand-in for the custom-data app settings (site.json systemProperties "customDataApiKey") (com.esri.arcgis.discovery.admin.services.customdata.CustomdataAppProperties, platform code not in this repository).
package com.esri.arcgis.discovery.admin.services.customdata;



public class CustomdataAppProperties {
    public static String getApiKey() { return com.esri.arcgis.discovery.admin.SiteManager.getInstance().getConfigStore().getSystemProperties().optString("customDataApiKey", null); }
}
