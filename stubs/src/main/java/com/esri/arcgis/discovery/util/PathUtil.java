// Stand-in for the platform path helpers (com.esri.arcgis.discovery.util.PathUtil, platform code not in this repository).
package com.esri.arcgis.discovery.util;



public class PathUtil {
    /** True when the path climbs out of its folder ("..") or is absolute. */
    public static boolean containsRelativePath(String path) {
        if (path == null) return false;
        String p = path.replace('\\', '/');
        return p.startsWith("/") || p.equals("..") || p.startsWith("../") || p.contains("/../") || p.endsWith("/..") || p.matches("^[A-Za-z]:.*");
    }
}
