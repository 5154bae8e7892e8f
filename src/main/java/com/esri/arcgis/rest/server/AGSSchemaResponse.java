/*
 * Wraps a schema string returned by a service and parses it into a JSONObject the first time it is
 * asked for, caching the result.
 */
package com.esri.arcgis.rest.server;

import com.esri.arcgis.rest.server.util.ClientUtil;

import java.util.logging.Level;

import org.json.JSONObject;

/**
 * This is the immutable schema response object that is returned from services
 * after processing the request...
 * 
 */
public final class AGSSchemaResponse {
	private static JSONObject EMPTY_JSON_OBJECT = new JSONObject();

	private String response;

	private JSONObject _jsonResponse;

	private AGSSchemaResponse(String response) {
		this.response = response;
	}

	public String getResponse() {
		return response;
	}

	/**
	 * A null string gives the shared empty object; a parse failure logs once and caches the empty
	 * object, so later calls return it silently.
	 */
	public JSONObject toResponseJson() {
		if (response == null) {
			return EMPTY_JSON_OBJECT;
		} else if (_jsonResponse != null) {
			return _jsonResponse;
		} else {
			try {
				_jsonResponse = new JSONObject(response);
			} catch (Exception e) {
				ClientUtil.logger().log(Level.SEVERE, "9008$ERROR_CREATING_JSON_OBJECT_SCHEMA_RESPONSE", e);
				_jsonResponse = EMPTY_JSON_OBJECT;
			}
		}
		return _jsonResponse;
	}
	
	public static AGSSchemaResponse newInstance(String response) {
		return new AGSSchemaResponse(response);
	}
}
