// Stand-in for the platform web-server helpers (reads the HTTPS port from a setting) (com.esri.arcgis.discovery.util.TomcatUtil, platform code not in this repository).
package com.esri.arcgis.discovery.util;



public class TomcatUtil {
    /** The HTTPS port of the web server: system property arcgis.https.port, else -1 (none). */
    public static int getHttpsPortNumber(String webServerHomeDir) {
        try { return Integer.parseInt(System.getProperty("arcgis.https.port", "-1")); } catch (NumberFormatException e) { return -1; }
    }
    public static int getHttpPortNumber(String webServerHomeDir) {
        try { return Integer.parseInt(System.getProperty("arcgis.http.port", "-1")); } catch (NumberFormatException e) { return -1; }
    }
}
