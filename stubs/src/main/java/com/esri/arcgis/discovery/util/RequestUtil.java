// Stand-in for the platform request helpers (com.esri.arcgis.discovery.util.RequestUtil, platform code not in this repository).
package com.esri.arcgis.discovery.util;



public class RequestUtil {
    /** True when the origin is listed (or the list holds "*"); scheme and host compare without case. */
    public static boolean isOriginAllowed(String[] allowedOrigins, String origin) {
        if (allowedOrigins == null || origin == null) return false;
        for (String a : allowedOrigins) {
            if (a == null) continue;
            String t = a.trim();
            if (t.equals("*") || t.equalsIgnoreCase(origin.trim())) return true;
        }
        return false;
    }
}
