// Stand-in for the portal platform (com.esri.arcgis.portal), used by the portal beans (026): host name helper.
package com.esri.arcgis.portal.util;

import java.net.InetAddress;

public class IPUtil {
    public static String getFQLocalHost() throws Exception {
        return InetAddress.getLocalHost().getCanonicalHostName();
    }
}
