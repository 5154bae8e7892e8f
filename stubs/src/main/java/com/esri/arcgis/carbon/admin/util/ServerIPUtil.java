// Stand-in for the platform's server host helpers (not in this repo); host and port as in IPUtil.
package com.esri.arcgis.carbon.admin.util;

import com.esri.arcgis.carbon.common.IPUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.net.ServerSocket;

public class ServerIPUtil {
	public static String getFQLocalHost() { return IPUtil.getFQLocalHost(); }

	public static String getLocalIP() throws UnknownHostException { return IPUtil.getLocalIP(); }

	public static String getProductHTTPSPort() { return IPUtil.getProductHTTPSPort(); }

	public static boolean isLocalHost(String machineName) {
		if (machineName == null) return false;
		if (machineName.equalsIgnoreCase(IPUtil.getFQLocalHost()) || machineName.equalsIgnoreCase("localhost")) return true;
		try {
			InetAddress a = InetAddress.getByName(machineName);
			return a.isLoopbackAddress() || a.getHostAddress().equals(IPUtil.getLocalIP());
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean isPortAvailable(int port) {
		try (ServerSocket s = new ServerSocket(port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
