package com.esri.rest.json;

/** JSON helpers. */
public class JsonUtil {
	/** True for a missing value or the JSON null. */
	public static boolean isJsonNull(Object o) {
		return o == null || org.json.JSONObject.NULL.equals(o);
	}
}
