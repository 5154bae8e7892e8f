// Stand-in for the platform OS path helpers (com.esri.arcgis.discovery.admin.util.AGSOSUtil, platform code not in this repository).
package com.esri.arcgis.discovery.admin.util;



public class AGSOSUtil {
    public static String toNativePath(String path) { return path == null ? null : path.replace('/', java.io.File.separatorChar).replace('\\', java.io.File.separatorChar); }
}
