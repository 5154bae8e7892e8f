// Stand-in for the platform's OS helper (not in this repo): the field and the method both tell whether this is Windows.
package com.esri.arcgis.carbon.common;

public class OSUtil {
	public static final boolean isWindows = System.getProperty("os.name", "").toLowerCase().startsWith("windows");

	public static boolean isWindows() { return isWindows; }
}
