// Stand-in for the platform's string helper (not in this repo).
package com.esri.arcgis.carbon.common;

import java.util.Locale;

public class StringUtil {
	public enum NormalizationType { LOWER, UPPER }

	public static final NormalizationType LOWER = NormalizationType.LOWER;
	public static final NormalizationType UPPER = NormalizationType.UPPER;

	public static String normalize(String s, NormalizationType type) {
		if (s == null) return null;
		return type == NormalizationType.LOWER ? s.toLowerCase(Locale.ENGLISH) : s.toUpperCase(Locale.ENGLISH);
	}
}
