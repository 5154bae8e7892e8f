// Stand-in for the knowledge graph helpers (com.esri.kgs.util.Utils, platform code not in this repository).
package com.esri.kgs.util;



public class Utils {
    public static boolean isNullOrEmpty(String s) { return s == null || s.isEmpty(); }
}
