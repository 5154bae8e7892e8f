// Stand-in for the platform's URL helper (not in this repo).
package com.esri.arcgis.carbon.common;

import java.net.MalformedURLException;
import java.net.URL;

public class URLUtil {
	public static boolean isHttps(String url) throws MalformedURLException {
		return "https".equalsIgnoreCase(new URL(url).getProtocol());
	}
}
