// Stand-in for the platform general helpers (com.esri.arcgis.discovery.util.Utils, platform code not in this repository).
package com.esri.arcgis.discovery.util;



public class Utils {
    public static boolean isNullOrEmpty(String s) { return s == null || s.isEmpty(); }
}
