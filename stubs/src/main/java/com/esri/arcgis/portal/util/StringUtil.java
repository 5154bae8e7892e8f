// Stand-in for the portal platform's string helper (com.esri.arcgis.portal.util.StringUtil): only the members the backup/restore tool calls.
package com.esri.arcgis.portal.util;

public class StringUtil {
    /** True for null, empty or blank text. */
    public static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }
}
