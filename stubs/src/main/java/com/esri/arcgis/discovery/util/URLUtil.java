// Stand-in for the platform URL helpers (com.esri.arcgis.discovery.util.URLUtil, platform code not in this repository).
package com.esri.arcgis.discovery.util;



public class URLUtil {
    public static String removeTrailingSlash(String s) {
        if (s == null) return null;
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s;
    }
}
