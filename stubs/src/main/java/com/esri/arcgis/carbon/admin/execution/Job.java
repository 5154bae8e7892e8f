// Stand-in for the platform's submitted job (not in this repo): its id and request.
package com.esri.arcgis.carbon.admin.execution;

import org.json.JSONObject;

public class Job {
	private final String jobId;
	private final JSONObject requestProperties;

	public Job(String jobId, JSONObject requestProperties) { this.jobId = jobId; this.requestProperties = requestProperties; }

	public String getJobID() { return jobId; }

	public JSONObject getRequestProperties() { return requestProperties; }
}
