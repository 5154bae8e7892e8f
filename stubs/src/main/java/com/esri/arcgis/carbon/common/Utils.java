// Stand-in for the platform's command-line option helpers (not in this repo).
package com.esri.arcgis.carbon.common;

public class Utils {
	public static boolean hasOpt(String opt, String[] args) {
		for (String a : args) if (a.equalsIgnoreCase(opt)) return true;
		return false;
	}

	/** The argument after the option, or null when the option is absent or last. */
	public static String getOpt(String opt, String[] args) {
		for (int i = 0; i < args.length - 1; i++) if (args[i].equalsIgnoreCase(opt)) return args[i + 1];
		return null;
	}
}
