// Stand-in for the platform's JSON helpers (not in this repo).
package com.esri.arcgis.carbon.common;

import java.util.Collection;

import org.json.JSONArray;

public class JSONUtil {
	public static JSONArray toStringJsonArray(Collection<? extends String> strings) {
		return new JSONArray(strings);
	}

	/** A new array with the entries of the first, then those of the second. */
	public static JSONArray mergeMultiJsonArrayStrings(JSONArray first, JSONArray second) {
		JSONArray merged = new JSONArray();
		for (Object o : first) merged.put(o);
		for (Object o : second) merged.put(o);
		return merged;
	}
}
