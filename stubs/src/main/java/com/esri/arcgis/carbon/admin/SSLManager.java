// Stand-in for the platform's SSL locations (not in this repo): the JDK's keytool and <etc>/certificates.
package com.esri.arcgis.carbon.admin;

import com.esri.arcgis.carbon.admin.util.PathFinder;
import com.esri.arcgis.carbon.common.OSUtil;

import java.io.File;

public class SSLManager {
	public static String getKeytoolExecutable() {
		return System.getProperty("java.home") + File.separator + "bin" + File.separator + (OSUtil.isWindows() ? "keytool.exe" : "keytool");
	}

	public static String getCertificatesDirectory() { return PathFinder.getEtcDir() + File.separator + "certificates"; }
}
