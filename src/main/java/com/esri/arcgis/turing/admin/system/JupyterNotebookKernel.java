package com.esri.arcgis.turing.admin.system;

import com.esri.arcgis.carbon.common.JSONSerializable;

import org.json.JSONObject;

/** 
 * Defines information about a Jupyter kernel. 
 */
public class JupyterNotebookKernel implements JSONSerializable {

	// JSON Tags
	public static final String KERNEL_ID = "id";
	/**
	 * These keys are snake_case, unlike the camelCase tags in Container, and must match the
	 * incoming kernel JSON exactly.
	 */
	public static final String KERNEL_NAME = "name";
	/**
	 * Last activity is kept as the raw string and is never parsed into a date.
	 */
	public static final String KERNEL_LAST_ACTIVITY = "last_activity";
	public static final String KERNEL_EXECUTION_STATE = "execution_state";
	public static final String KERNEL_CONNECTIONS = "connections";
	
	// Kernel id
	private String mId;
	// Kernel name
	private String mName;
	// Last Kernel Activity
	private String mLastActivity;
	// Kernel execution state
	private String mExecutionStatus;
	// Number of connections
	private Integer mConnections = null;
	
	/**
	 * All fields start null; fromJSONString or the setters fill them.
	 */
	public JupyterNotebookKernel() {}
	
	/** Set Jupyter kernel ID
	 * @param id kernel ID
	 */
	public void setId(String id) {
		mId = id;
	}
	
	/** Get Jupyter kernel ID
	 * @return id Kernel ID
	 */
	public String getId() {
		return mId;
	}
	
	/** Set Jupyter kernel name
	 * @param name kernel name
	 */
	public void setName(String name) {
		mName = name;
	}
	
	/** Get Jupyter kernel name
	 * @return name Kernel name
	 */
	public String getName() {
		return mName;
	}
	
	/** Set Jupyter kernel last activity time
	 * @param lastActivity last activity time
	 */
	public void setLastActivity(String lastActivity) {
		mLastActivity = lastActivity;
	}
	
	/** Get Jupyter kernel last activity time
	 * @return lastActivity last activity time
	 */
	public String getLastActivity() {
		return mLastActivity;
	}
	
	/** Set Jupyter kernel Execution state
	 * @param executionStatus Execution state
	 */
	public void setExecutionStatus(String executionStatus) {
		mExecutionStatus = executionStatus;
	}
	
	/** Get Jupyter kernel Execution state
	 * @return executionStatus Execution state
	 */
	public String getExecutionStatus() {
		return mExecutionStatus;
	}
	
	/** Set number of connections to Jupyter kernel
	 * @param connections number of connections to Jupyter kernel
	 */
	public void setConnections(Integer connections) {
		mConnections = connections;
	}
	
	/** Get number of connections to Jupyter kernel
	 * @return connections number of connections to Jupyter kernel
	 */
	public Integer getConnections() {
		return mConnections;
	}
	
	/** 
	 * Convert JSON object to Jupyter kernel
	 * @param jsonKernel String of JSON to convert to Jupyter kernel
	 * @return Jupyter kernel object
	 */
	public static JupyterNotebookKernel fromJSONString(String jsonKernel) {
		
		// Malformed text throws JSONException, and absent keys leave their fields null.
		JSONObject json = new JSONObject(jsonKernel);
		JupyterNotebookKernel nk = new JupyterNotebookKernel();
		
		if (json.has(KERNEL_ID))
			nk.setId(json.getString(KERNEL_ID));
		if (json.has(KERNEL_NAME))
			nk.setName(json.getString(KERNEL_NAME));
		if (json.has(KERNEL_LAST_ACTIVITY))
			nk.setLastActivity(json.getString(KERNEL_LAST_ACTIVITY));
		if (json.has(KERNEL_EXECUTION_STATE))
			nk.setExecutionStatus(json.getString(KERNEL_EXECUTION_STATE));
		// The connections value is read with getInt, and an empty string leaves it null.
		if (json.has(KERNEL_CONNECTIONS) && !"".equals(json.opt(KERNEL_CONNECTIONS)))
			nk.setConnections(json.getInt(KERNEL_CONNECTIONS));

		return nk;
	}
	
	/*
	 *  Return Jupyter kernel as JSON object
	 */
	public JSONObject toJSON() {
		// Every key is always present, and null fields are written as "". For connections this
		// means the value is either a number or "", so a reader of this JSON must accept both.
		JSONObject json = new JSONObject();
		
		if (mId != null)
			json.put(KERNEL_ID, mId);
		else
			json.put(KERNEL_ID, "");
		
		if (mName != null)
			json.put(KERNEL_NAME, mName);
		else
			json.put(KERNEL_NAME, "");
		
		if (mLastActivity != null)
			json.put(KERNEL_LAST_ACTIVITY, mLastActivity);
		else
			json.put(KERNEL_LAST_ACTIVITY, "");
		
		if (mExecutionStatus != null)
			json.put(KERNEL_EXECUTION_STATE, mExecutionStatus);
		else
			json.put(KERNEL_EXECUTION_STATE, "");
		
		if (mConnections != null)
			json.put(KERNEL_CONNECTIONS, mConnections);
		else
			json.put(KERNEL_CONNECTIONS, "");
		
		return json;
	}
}
