// Stand-in for the portal gateway web app (com.esri.gw), the host of the portal beans (026): HTTP helper; keeps the trust manager outgoing connections use.
package com.esri.gw.util;

import com.esri.gw.security.GWTrustManager;

public class HttpUtil {
    private static GWTrustManager trustManager;

    public static void setTrustManager(GWTrustManager manager) {
        trustManager = manager;
    }
}
