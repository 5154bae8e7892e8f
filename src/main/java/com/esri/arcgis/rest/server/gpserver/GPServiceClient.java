/*
 * Builds and memoizes one JSON object per GP service that joins the service's configuration, its
 * service description, its task list and the response ETag, then answers every query from that
 * object. getAggregatedResource fills the _aggregatedResource field on first use by handing a
 * loader to ClientUtil.passThruCache under a "gpserver:" plus service-name key. The loader fetches
 * the config through the connector, issues an AGSRequest for the service and reshapes the reply in
 * toAggregatedResource. Accessors such as getCapabilities, getTask and isAsyncService read keys of
 * that object, so the first one called triggers the load.
 */
package com.esri.arcgis.rest.server.gpserver;

import com.esri.arcgis.discovery.util.HTMLInputFilter;
import com.esri.arcgis.rest.framework.util.JSONUtil;
import com.esri.arcgis.rest.server.AGSConnectorFactory;
import com.esri.arcgis.rest.server.AGSRequest;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.ServiceClient;
import com.esri.arcgis.rest.server.util.ClientUtil;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

public class GPServiceClient extends ServiceClient{
	
	private String serviceName;
	private String requestContextUrl;
	private static String SERVICE_TYPE = "GPServer";
	/**
	 * Stays null until getAggregatedResource stores a non-null result; while it is null, every
	 * call runs the load again.
	 */
	private JSONObject _aggregatedResource;

	public GPServiceClient(String serviceName, String requestContextUrl) {
		if (serviceName == null)
		throw new NullPointerException("serviceName");
		if (requestContextUrl == null)
		throw new NullPointerException("requestContextUrl");
		this.serviceName = serviceName;
		this.requestContextUrl = requestContextUrl;
	}

	@Override
	public String getServiceName() {
		return serviceName;
	}

	@Override
	public String getServiceType() {
		return SERVICE_TYPE;
	}

	@Override
	public String getCapabilities() {
		// Reads the config copied into the aggregated resource; a config without a capabilities
		// key gives the empty string.
		JSONObject config = getAggregatedResource().optJSONObject("config");
		return config.optString("capabilities", "");
	}

	@Override
	protected JSONObject getServiceConfig() {
		return getAggregatedResource().optJSONObject("config");
	}

	public String getServiceETag() {
		return getAggregatedResource().optString("etag", null);
	}

	public JSONObject gpServiceResource () {
		return getAggregatedResource().optJSONObject("gpService");
	}
	
	/** 
     * Determines if the service is an asynchronous task. Returns true if the "executionType" property is 
     * set to "esriExecutionTypeAsynchronous". 
     */
	public boolean isAsyncService() {
		JSONObject gpService = getAggregatedResource().optJSONObject("gpService");
		return (gpService != null && gpService.optString("executionType", "").matches("(?i)esriExecutionTypeAsynchronous"));
	}
	
	/**
	 * A null taskName, a missing or empty task list, or no matching displayName all give null; a
	 * match is returned after passing through an HTMLInputFilter.
	 */
	public JSONObject getTask(String taskName) {
		if (taskName == null)
		return null;

		JSONObject aggregatedResource = getAggregatedResource();

		JSONArray tasks = aggregatedResource.optJSONArray("tasks");
		if (!ClientUtil.isEmptyJSONArray(tasks)) {
		    for (int i=0; i < tasks.length(); i++) {
		        JSONObject task = tasks.getJSONObject(i);
		        // The task's displayName is compared literally with taskName, so the entire
		        // name must match, case counts, and the first matching task is returned.
		        if (taskName.equals(task.optString("displayName", ""))) {
		        	JSONObject filteredTask = task;
		        	// sanitize the json object to remove any unsafe strings 
					try {
						filteredTask = (JSONObject) JSONUtil.filterObject(task, new HTMLInputFilter(false, false), null);
					} catch (Exception ignore) {
					}
		            // If filterObject threw, filteredTask still refers to the task as stored, so a
		            // filtering failure returns the unfiltered entry.
		            return filteredTask;
		        }
		    }
		}
		return null;
	}

	public JSONObject getAggregatedResource() {
		if (_aggregatedResource != null) {
			return _aggregatedResource;
		}

		String cacheKey = gpServiceCacheKey();
		_aggregatedResource = ClientUtil.passThruCache(cacheKey, 
			new Callable<JSONObject>() {
			
			@Override
			public JSONObject call() throws Exception {
				JSONObject serviceConfig = AGSConnectorFactory.getConnector().getServiceConfig(serviceName, SERVICE_TYPE, null);

				AGSRequest agsRequest = new AGSRequest.Builder()
				    .capabilities(serviceConfig.optString("capabilities", ""))
				    .requestContextUrl(requestContextUrl)
				    .build();

				AGSResponse agsResponse = agsRequest.handleRequest(getServiceName(), SERVICE_TYPE);
				// A missing reply or a JSON error reply throws here, so an error payload is never
				// passed to toAggregatedResource.
				if (agsResponse == null || agsResponse.isJsonErrorResponse()) {
				    throw new RuntimeException("GP Service response error");
				}

				return toAggregatedResource(agsResponse, serviceConfig);
			}
		});
		return _aggregatedResource;
	}

	/**
	 * Keeps the reply's contents under "gpService", the config under "config" and the ETag under
	 * "etag". It copies the tasks array from a sub-resource whose name is "tasks" in any letter
	 * case, e.g. "Tasks"; if several qualify, the last one wins. A reply without such a
	 * sub-resource leaves "tasks" absent, so getTask returns null.
	 */
	private JSONObject toAggregatedResource(AGSResponse agsResponse, JSONObject serviceConfig) {

		JSONObject response = agsResponse.toResponseJson();

		JSONObject resource = new JSONObject();
		resource.put("config", serviceConfig);
		resource.put("gpService", response.optJSONObject("contents"));

		JSONArray resources = response.optJSONArray("resources");
		int numResources = resources == null ? 0 : resources.length();
		for (int i = 0; i < numResources; i++) {
			JSONObject subResource = resources.optJSONObject(i);
			if (subResource == null)
			continue;
			
			String subResourceName = subResource.optString("name");
			if (ClientUtil.isEmptyString(subResourceName))
			continue;

			if (subResourceName.matches("(?i)tasks")) {
				JSONObject contents = subResource.optJSONObject("contents");
				if (contents == null)
				continue;

				JSONArray tasks = contents.optJSONArray("tasks");
				if (tasks == null)
				continue;

				resource.put("tasks", tasks);
			}
		}

		String etag = agsResponse.getETag();
		resource.put("etag", etag);
		
		return resource;
	}

	/**
	 * Each allExtensions entry is matched against extensionType as a case-insensitive regular
	 * expression over the whole string, e.g. "naserver" matches "NAServer". A null or empty type
	 * returns false before anything is loaded.
	 */
	public boolean supportsExtension(String extensionType) {

		if (ClientUtil.isEmptyString(extensionType))
		    return false;

		JSONArray allExtensions = getServiceConfig().optJSONArray("allExtensions");
		if (!ClientUtil.isEmptyJSONArray(allExtensions)) {
			for (int i=0; i<allExtensions.length(); i++) {
				String type = allExtensions.getString(i);
				if (type.matches("(?i)"+extensionType))
				    return true;
			}
		}

		return false;
	}

	private String gpServiceCacheKey() {
		return SERVICE_TYPE.toLowerCase() + ":" + getServiceName();
	}
}
