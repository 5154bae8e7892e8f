// Stand-in for the platform install-path finder: every path lies under the site directory (com.esri.arcgis.discovery.util.PathFinder, platform code not in this repository).
package com.esri.arcgis.discovery.util;



import com.esri.arcgis.discovery.admin.SiteManager;
import java.io.File;

public class PathFinder {
    private static String sub(String name) {
        File f = new File(SiteManager.getSiteDirectory(), name);
        f.mkdirs();
        return f.getAbsolutePath();
    }
    public static String getDefaultLogHomeDir() { return sub("logs"); }
    public static String getDefaultStatsDir() { return sub("logs" + File.separator + "statistics"); }
    public static String getEtcDir(boolean create) { return sub("etc"); }
    public static String getEnterpriseInterceptorDir() { return sub("interceptors"); }
    public static String getWebServerHomeDir(boolean create) { return sub("framework"); }
}
