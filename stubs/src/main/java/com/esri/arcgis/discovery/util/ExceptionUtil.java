// Stand-in for the platform exception helpers (com.esri.arcgis.discovery.util.ExceptionUtil, platform code not in this repository).
package com.esri.arcgis.discovery.util;



public class ExceptionUtil {
    /** True when the throwable or one of its causes is of the given class. */
    public static boolean contains(Throwable t, Class<? extends Throwable> type) {
        java.util.Set<Throwable> seen = new java.util.HashSet<>();
        for (Throwable c = t; c != null && seen.add(c); c = c.getCause()) if (type.isInstance(c)) return true;
        return false;
    }
}
