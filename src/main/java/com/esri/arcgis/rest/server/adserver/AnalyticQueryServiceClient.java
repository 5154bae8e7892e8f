/*
 * Builds one JSON view of a single named service from its configuration and item info, then
 * answers every getter from that view. getAggregatedResource is the only path to the data: on
 * first use it asks ClientUtil.passThruCache for the value under a key made from the service name
 * and keeps the result in a field for the life of the instance. When passThruCache runs the
 * callable, the callable fetches the service config through the connector, attaches the item info
 * under "itemInfo" and returns that merged object. getResource serializes the same object as UTF-8
 * bytes for an AGSResponse.
 */
package com.esri.arcgis.rest.server.adserver;

import com.esri.arcgis.discovery.servicelib.type.TypeManager;
import com.esri.arcgis.rest.server.AGSConnectorFactory;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.ServiceClient;
import com.esri.arcgis.rest.server.util.ClientUtil;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnalyticQueryServiceClient extends ServiceClient {

	private String serviceName;
	/**
	 * Looked up once when the class loads and shared by every instance.
	 */
	private static String SERVICE_TYPE = TypeManager.getTypeManager().getServiceTypeByCLSID("esriFakeProgID.AnalyticQueryServer");

	/**
	 * Filled by the first getAggregatedResource call and never cleared, so this instance will not
	 * see later changes to the service.
	 */
	private JSONObject _aggregatedResource;

	public AnalyticQueryServiceClient(String serviceName) {
		// The name feeds both the cache key and the connector calls, so it is rejected here rather
		// than failing later.
		if (null == serviceName) {
			throw new NullPointerException("serviceName");
		}
		this.serviceName = serviceName;
	}

	public String getServiceETag() {
		return getAggregatedResource().optString("etag", null);
	}

	/**
	 * Returns the object stored under the service-type key (where toAggregatedResource puts the
	 * response "contents"), or the whole aggregated object when that key is missing.
	 */
	public JSONObject ADServiceResource() {
		JSONObject adService = getAggregatedResource().optJSONObject(SERVICE_TYPE);
		if (adService == null)
			return getAggregatedResource();

		return adService;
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
		JSONObject config = getAggregatedResource();
		// Gives an empty string, not null, when the configuration has no "capabilities".
		return config.optString("capabilities", "");
	}

	private JSONObject getAggregatedResource() {
		if (_aggregatedResource != null) {
			return _aggregatedResource;
		}
		// For a service named "Sales" the key is "adserver:Sales".
		String cacheKey = analyticQueryServiceCacheKey();
		_aggregatedResource = ClientUtil.passThruCache(cacheKey, new Callable<JSONObject>() {

			@Override
			public JSONObject call() throws Exception {
				JSONObject serviceConfig = AGSConnectorFactory.getConnector().getServiceConfig(
						serviceName, SERVICE_TYPE, getExtensionType());
				JSONObject itemInfo = AGSConnectorFactory.getConnector().getIteminfo(serviceName,
						SERVICE_TYPE);
				// Adds item info to the config object itself, so the cached value holds both under
				// one root.
				serviceConfig.put("itemInfo", itemInfo);
				return serviceConfig;
			}
		});
		return _aggregatedResource;
	}

	public AGSResponse getResource() throws UnsupportedEncodingException {
		AGSResponse response = null;
		try {
			JSONObject agrResource = getAggregatedResource();
			JSONArray jarr=new JSONArray();
			// Replaces any "resources" entry on the shared aggregated object itself, so later
			// getters on this instance also see the empty array.
			agrResource.put("resources", jarr);
			byte[] dataBytes = agrResource.toString().getBytes("utf-8");
			response = AGSResponse.newInstance(dataBytes, "");
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
			return response;
		}
		return response;
	}

	/**
	 * Convert an ags response to a json object including the service response,
	 * service config and item info.
	 */
	private JSONObject toAggregatedResource(AGSResponse agsResponse, JSONObject serviceConfig,
			JSONObject itemInfo) {
		JSONObject response = agsResponse.toResponseJson();

		JSONObject resource = new JSONObject();

		// Puts the response "contents" under the service-type key, which is the key
		// ADServiceResource reads first.
		resource.put(SERVICE_TYPE, response.optJSONObject("contents"));

		response.getJSONArray("resources");
		
		// set ETag value
		String etag = agsResponse.getETag();
		resource.put("etag", etag);
		resource.put("config", serviceConfig);
		resource.put("itemInfo", itemInfo);
		return resource;
	}

	/**
	 * Item info JSON object
	 */
	public JSONObject getItemInfo() {
		// Null when the aggregated object has no "itemInfo" object.
		return getAggregatedResource().optJSONObject("itemInfo");
	}

	/**
	 * Returns the cache key to use for this service.
	 */
	private String analyticQueryServiceCacheKey() {
		return new StringBuilder("adserver:").append(serviceName).toString();
	}

	public boolean hasStaticData() {
		// False when the flag is absent or not a boolean.
		return getAggregatedResource().optBoolean("hasStaticData", false);
	}
}
