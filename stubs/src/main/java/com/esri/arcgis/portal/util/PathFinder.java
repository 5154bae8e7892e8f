// Stand-in for the portal platform (com.esri.arcgis.portal), used by the portal beans (026): install paths; the SSL folder comes from the system property gw.portal.ssl.dir.
package com.esri.arcgis.portal.util;

public class PathFinder {
    public static String getSSLDir() {
        return System.getProperty("gw.portal.ssl.dir", System.getProperty("java.io.tmpdir"));
    }
}
