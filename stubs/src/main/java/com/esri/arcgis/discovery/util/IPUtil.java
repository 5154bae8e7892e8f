// Stand-in for the platform host-name helpers (com.esri.arcgis.discovery.util.IPUtil, platform code not in this repository).
package com.esri.arcgis.discovery.util;



public class IPUtil {
    public static String getFQLocalHost() {
        try { return java.net.InetAddress.getLocalHost().getCanonicalHostName(); } catch (Exception e) { return "localhost"; }
    }
}
