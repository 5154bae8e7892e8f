/*
 * Carries a service's result body in one of three forms (raw bytes, an InputStream read on first
 * use, or an object serialized with Jackson at creation) plus a JSON object of response
 * properties. The static factories are the only way to create one; the accessors turn the body
 * into org.json objects on demand and cache parsed results in fields. isErrorResponse reads only
 * the properties, getETag falls back to the body, and isJsonErrorResponse reads only the body.
 */
package com.esri.arcgis.rest.server;

import com.esri.arcgis.rest.server.util.ClientUtil;
import com.esri.arcgis.rest.server.util.IOUtil;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This is the immutable response object that is returned from services after
 * processing the request...
 * 
 */
public final class AGSResponse {
	private static JSONObject EMPTY_JSON_OBJECT = new JSONObject();
	private static JSONArray EMPTY_JSON_ARRAY_OBJECT = new JSONArray();
	// Some the response info can be stream as well. In such case we will
	// use the inputStream to read and populate the response byte array.
	private byte[] response;
    /**
     * Set only by the mapped-object factory; while non-null, the JSON accessors reserialize it on
     * each call instead of parsing the bytes.
     */
    private Object _jsonMappedObject;
    /**
     * Cache for toResponseJson; after a failed parse it holds the empty object, so later calls
     * return that without parsing or logging again.
     */
    private JSONObject _jsonResponse;
	private JSONArray _jsonArrayResponse;
	private JSONObject responseProperties = EMPTY_JSON_OBJECT;

	private InputStream ins;
	private boolean streamResponse = false;

	private AGSResponse() {
	}
	
	public Object getJSONMappedObject() {
		return _jsonMappedObject;
	}
	
	/**
	 * For stream responses this reads ins on the first call and keeps what is read in response.
	 */
	public byte[] getResponse() {
		if (isStreamResponse()) {
			readResponseFromStream();
		}
		return response;
	}

	/**
	 * The null check makes reading one-shot: once bytes are stored the stream is never touched
	 * again. After an IOException response stays null, so the next accessor call tries to read
	 * again.
	 */
	private void readResponseFromStream() {
		if (response != null) {
			return;
		}
		try {
			response = IOUtil.readFromStream(ins);
		} catch (IOException e) {
			ClientUtil.logger().log(Level.SEVERE, "9006$ERROR_READING_RESPONSE_STREAM", e);
		}
	}

	public InputStream getInputStream() {
		return ins;
	}

	/**
	 * Does not set streamResponse, so on a response built from bytes or an object the accessors
	 * never read the new stream.
	 */
	public void setInputStream(InputStream ins) {
		this.ins = ins;
	}

	public boolean isStreamResponse() {
		return this.streamResponse;
	}

	/**
	 * Checks run in order: no body gives the shared empty object, then the cached parse, then the
	 * mapped object, then the raw bytes. A mapped object is reserialized and returned uncached on
	 * each call; if Jackson fails, control falls through to parsing the bytes.
	 */
	public JSONObject toResponseJson() {
		if (isStreamResponse()) {
			readResponseFromStream();
		}

		if (response == null) {
			return EMPTY_JSON_OBJECT;
		} else if (_jsonResponse != null) {
			return _jsonResponse;
		} else if (_jsonMappedObject != null) {
			ObjectMapper mapper = new ObjectMapper();
			try {
				String content = mapper.writeValueAsString(_jsonMappedObject);
				return new JSONObject(content);
			} catch (JsonProcessingException e) {
				ClientUtil.logger().log(Level.SEVERE, "9006$ERROR_CREATING_JSON_OBJECT_RESPONSE", e);
				_jsonResponse = EMPTY_JSON_OBJECT;
			}
		}
		try {
			_jsonResponse = new JSONObject(new String(response, "utf-8"));
			return _jsonResponse;
		} catch (Exception e) {
			ClientUtil.logger().log(Level.SEVERE, "9006$ERROR_CREATING_JSON_OBJECT_RESPONSE", e);
			_jsonResponse = EMPTY_JSON_OBJECT;
		}
		return _jsonResponse;
	}

	/**
	 * For a byte or stream body this mirrors toResponseJson with its own cache, so a body such as
	 * {"a":1} fails the array parse and returns the shared empty array.
	 */
	public JSONArray toResponseJSONArray() {
		if (isStreamResponse()) {
			readResponseFromStream();
		}

		if (response == null) {
			return EMPTY_JSON_ARRAY_OBJECT;
		} else if (_jsonArrayResponse != null) {
			return _jsonArrayResponse;
		} else if (_jsonMappedObject != null) {
			ObjectMapper mapper = new ObjectMapper();
			try {
				String content = mapper.writeValueAsString(_jsonMappedObject);
				return new JSONArray(content);
			} catch (JsonProcessingException e) {
				ClientUtil.logger().log(Level.SEVERE, "9006$ERROR_CREATING_JSON_OBJECT_RESPONSE", e);
				_jsonResponse = EMPTY_JSON_OBJECT;
			}	
		}
		try {
			_jsonArrayResponse = new JSONArray(new String(response, "utf-8"));
			return _jsonArrayResponse;
		} catch (Exception e) {
			ClientUtil.logger().log(Level.SEVERE, "9006$ERROR_CREATING_JSON_OBJECT_RESPONSE", e);
			_jsonArrayResponse = EMPTY_JSON_ARRAY_OBJECT;
		}
		return _jsonArrayResponse;
	}

	public JSONObject getResponseProperties() {
		return this.responseProperties;
	}

	/**
	 * The ETag property wins; otherwise the hex of Arrays.hashCode over the body, e.g. body {1}
	 * gives 31*1+1 = 32, i.e. "20". A stream body is filled only by an earlier accessor call, so
	 * before that this returns null.
	 */
	public String getETag() {
		String etag = responseProperties.optString("ETag", null);
		if (etag != null) {
			return etag;
		} else {
			return response == null ? null : Integer.toHexString(Arrays.hashCode(response));
		}
	}

	/**
	 * Only an explicit "Success" that optBoolean reads as false marks an error; an absent key, or
	 * a value it cannot read (which falls back to true), does not.
	 */
	public boolean isErrorResponse() {
		if (this.responseProperties.has("Success")) {
			// in this case, see if "Success" entry exists and true.
			if(this.responseProperties.optBoolean("Success", true))
				return false;
			else
				return true;
		}
		
		return false;
	}

	/**
	 * Serializes at once so response holds the JSON bytes; if Jackson fails, response stays null
	 * and the JSON accessors return empty results despite the mapped object. A null properties
	 * argument keeps the empty default.
	 */
	public static AGSResponse newInstance(JSONObject responseProperties, Object mappedObject) {
		AGSResponse agsResponse = new AGSResponse();
		agsResponse._jsonMappedObject = mappedObject;		
		
		ObjectMapper mapper = new ObjectMapper();
		try {
			String content = mapper.writeValueAsString(mappedObject);
			agsResponse.response = content.getBytes();
		} catch (Exception e) {
			ClientUtil.logger().log(Level.SEVERE, "9006$ERROR_CREATING_JSON_OBJECT_RESPONSE", e);
		}
		
		if (responseProperties != null) {
			try {
				agsResponse.responseProperties = responseProperties;
			} catch (Exception e) {
				ClientUtil.logger().log(Level.SEVERE, "9007$ERROR_CREATING_JSON_OBJECT_RESPONSE_PROPERTIES",
						new Object[] { responseProperties });
			}
		}
		return agsResponse;
	}
	
	
	public static AGSResponse newInstance(byte[] response, String responseProperties) {
		AGSResponse agsResponse = new AGSResponse();
		agsResponse.response = response;
		if (!ClientUtil.isEmptyString(responseProperties)) {
			try {
				agsResponse.responseProperties = new JSONObject(responseProperties);
			} catch (Exception e) {
				ClientUtil.logger().log(Level.SEVERE, "9007$ERROR_CREATING_JSON_OBJECT_RESPONSE_PROPERTIES",
						new Object[] { responseProperties });
			}
		}
		return agsResponse;
	}
	
	public static AGSResponse newInstance(InputStream ins, String responseProperties) {
		AGSResponse agsResponse = new AGSResponse();
		agsResponse.ins = ins;
		agsResponse.streamResponse = true;
		if (!ClientUtil.isEmptyString(responseProperties)) {
			try {
				agsResponse.responseProperties = new JSONObject(responseProperties);
			} catch (Exception e) {
				ClientUtil.logger().log(Level.SEVERE, "9007$ERROR_CREATING_JSON_OBJECT_RESPONSE_PROPERTIES",
						new Object[] { responseProperties });
			}
		}
		return agsResponse;
	}

	/**
	 * Evaluates if the returned response is an error response.
	 */
	public boolean isJsonErrorResponse() {
		if (isStreamResponse()) {
			readResponseFromStream();
		}
		// No body counts as an error; a body that parses as an object is an error when empty or
		// holding "error", so "{}" gives true, while a body that is not an object, such as "[1]",
		// gives false.
		if (response == null) {
			return true;
		} else {
			try {
				JSONObject jsonObj = new JSONObject(new String(response, "utf-8"));
				if (jsonObj == null || jsonObj.length() == 0 || jsonObj.has("error")) {
					return true;
				}
			} catch (Exception e) {
				return false; // No errors.
			}
		}
		return false;
	}
}
