// Stand-in for the platform string helpers (com.esri.arcgis.discovery.util.StringUtil, platform code not in this repository).
package com.esri.arcgis.discovery.util;



public class StringUtil {
    public enum NormalizationType { LOWER, UPPER }
    public static final NormalizationType LOWER = NormalizationType.LOWER;
    public static final NormalizationType UPPER = NormalizationType.UPPER;
    public static boolean isEmpty(String s) { return s == null || s.trim().isEmpty(); }
    public static String normalize(String s, NormalizationType t) {
        if (s == null) return null;
        return t == NormalizationType.UPPER ? s.trim().toUpperCase(java.util.Locale.ENGLISH) : s.trim().toLowerCase(java.util.Locale.ENGLISH);
    }
    /** "max_record_count" or "max record count" -> "maxRecordCount". */
    public static String camelize(String s) {
        if (s == null) return null;
        StringBuilder b = new StringBuilder(); boolean up = false;
        for (char c : s.toCharArray()) {
            if (c == '_' || c == ' ' || c == '-') { up = b.length() > 0; continue; }
            b.append(up ? Character.toUpperCase(c) : (b.length() == 0 ? Character.toLowerCase(c) : c)); up = false;
        }
        return b.toString();
    }
}
