// Stand-in for the platform's host helpers (not in this repo). The product's HTTPS port is the setting
// arcgis.https.port (system property, default 11443); the host name is this machine's.
package com.esri.arcgis.carbon.common;

import java.net.InetAddress;

public class IPUtil {
	public static String getFQLocalHost() {
		String host = System.getProperty("arcgis.host");
		if (host != null && !host.isEmpty()) return host;
		try {
			return InetAddress.getLocalHost().getCanonicalHostName();
		} catch (Exception e) {
			return "localhost";
		}
	}

	public static String getLocalIP() {
		try {
			return InetAddress.getByName(getFQLocalHost()).getHostAddress();
		} catch (Exception e) {
			return InetAddress.getLoopbackAddress().getHostAddress();
		}
	}

	public static String getProductHTTPSPort() {
		return System.getProperty("arcgis.https.port", "11443");
	}
}
