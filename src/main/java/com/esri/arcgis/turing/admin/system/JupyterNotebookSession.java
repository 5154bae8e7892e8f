package com.esri.arcgis.turing.admin.system;

import com.esri.arcgis.carbon.common.JSONSerializable;

import org.json.JSONObject;

/** 
 * Defines information about a Jupyter session. 
 */

public class JupyterNotebookSession implements JSONSerializable {

	// JSON Tags
	public static final String SESSION_ID = "id";
	public static final String SESSION_PATH = "path";
	public static final String SESSION_NAME = "name";
	public static final String SESSION_TYPE = "type";
	/**
	 * These keys must match the incoming session JSON exactly.
	 */
	public static final String SESSION_KERNEL = "kernel";

	// Session id
	private String mId;
	// Session path
	private String mPath;
	// Session name
	private String mName;
	// Session type
	private String mType;
	// Session kernel
	private JSONObject mKernel;
	
	/**
	 * All fields start null; fromJSONString or the setters fill them.
	 */
	public JupyterNotebookSession() {}
	
	/** Set session ID
	 * @param id session ID
	 */
	public void setSessionId(String id) {
		mId = id;
	}
	
	/** Get session ID
	 * @return id session ID
	 */
	public String getSessionId() {
		return mId;
	}
	
	/** Set Jupyter session path
	 * @param path Session path
	 */
	public void setPath(String path) {
		mPath = path;
	}
	
	/** Get Jupyter session path
	 * @return path session path
	 */
	public String getPath() {
		return mPath;
	}
	
	/** Set Jupyter session name
	 * @param name Jupyter session name
	 */
	public void setName(String name) {
		mName = name;
	}
	
	/** Get Jupyter session name
	 * @return name Jupyter session name
	 */
	public String getName() {
		return mName;
	}
	
	/** Set Jupyter session type
	 * @param type Jupyter session type
	 */
	public void setType(String type) {
		mType = type;
	}
	
	/** Get Jupyter session type
	 * @return type Jupyter session type
	 */
	public String getType() {
		return mType;
	}
	
	/** Set Jupyter session kernel
	 * @param kernel Jupyter session kernel JSON object
	 */
	public void setKernel(JSONObject kernel) {
		mKernel = kernel;
	}
	
	/** Get Jupyter session kernel
	 * @return kernel Jupyter session kernel JSON object
	 */
	public JSONObject getKernel() {
		return mKernel;
	}
	
	/** 
	 * Convert JSON object to Jupyter session instance
	 * @param jsonSession String of JSON to convert to Notebook Session
	 */
	public static JupyterNotebookSession fromJSONString(String jsonSession) {
		
		// Malformed text throws JSONException, and absent keys leave their fields null.
		JSONObject json = new JSONObject(jsonSession);
		JupyterNotebookSession ns = new JupyterNotebookSession();

		if (json.has(SESSION_ID))
			ns.setSessionId(json.getString(SESSION_ID));
		if (json.has(SESSION_PATH))
			ns.setPath(json.getString(SESSION_PATH));
		if (json.has(SESSION_NAME))
			ns.setName(json.getString(SESSION_NAME));
		if (json.has(SESSION_TYPE))
			ns.setType(json.getString(SESSION_TYPE));
		// The kernel is kept as raw JSON rather than a JupyterNotebookKernel. Its value must be a
		// JSON object, since getJSONObject throws JSONException for anything else, including "".
		if (json.has(SESSION_KERNEL)) 
			ns.setKernel(json.getJSONObject(SESSION_KERNEL));

		return ns;
	}
	
	/*
	 *  Return Session as JSON object
	 */
	public JSONObject toJSON() {
		// Every key is always present, and null fields are written as "". The kernel is therefore
		// either a JSON object or "".
		JSONObject json = new JSONObject();
		
		if (mId != null)
			json.put(SESSION_ID, mId);
		else
			json.put(SESSION_ID, "");
		
		if (mPath != null)
			json.put(SESSION_PATH, mPath);
		else
			json.put(SESSION_PATH, "");
		
		if (mName != null)
			json.put(SESSION_NAME, mName);
		else
			json.put(SESSION_NAME, "");
		
		if (mType != null)
			json.put(SESSION_TYPE, mType);
		else
			json.put(SESSION_TYPE, "");
		
		if (mKernel != null)
			json.put(SESSION_KERNEL, mKernel);
		else
			json.put(SESSION_KERNEL, "");
		
		return json;
	}
}
