// Stand-in for the platform's argument checks (com.esri.arcgis.carbon.common, not in this repo).
package com.esri.arcgis.carbon.common;

public class Args {
	public static void checkForNull(Object... args) {
		for (Object a : args) {
			if (a == null) throw new IllegalArgumentException("A required argument is null.");
		}
	}
}
