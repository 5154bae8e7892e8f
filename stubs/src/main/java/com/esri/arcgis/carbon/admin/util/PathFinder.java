// Stand-in for the platform's install-layout paths (not in this repo). The install (home) directory is the setting
// arcgis.home (system property); without it, the sample home shipped in stubs/src/main/resources/turing-home.
package com.esri.arcgis.carbon.admin.util;

import java.io.File;
import java.net.URL;

public class PathFinder {

	public static String getArcGISHomeDir() {
		String home = System.getProperty("arcgis.home");
		if (home == null || home.isEmpty()) {
			URL url = PathFinder.class.getClassLoader().getResource("turing-home");
			home = url != null && "file".equals(url.getProtocol()) ? new File(url.getPath()).getPath() : System.getProperty("user.dir");
		}
		return new File(home).getAbsolutePath();
	}

	public static String getEtcDir() { return getArcGISHomeDir() + File.separator + "framework" + File.separator + "etc"; }

	public static String getDefaultRootDir() { return getArcGISHomeDir() + File.separator + "usr"; }

	public static String getDefaultLogsDir() { return getDefaultRootDir() + File.separator + "logs"; }

	public static String getDefaultStatsDir() { return getDefaultRootDir() + File.separator + "stats"; }
}
