/*
 * Builds and memoizes one JSON object for the MobileServer extension of a map service, holding the
 * extension's description, its layers, a layer-id-to-name map, the config and the response ETag.
 * getAggregatedResource loads it on first use through ClientUtil.passThruCache under a
 * "mobileserver:" plus service-name key. The loader fetches the extension config, sends an
 * AGSRequest that names the extension, and reshapes the reply in toAggregatedResource. The layer
 * and name accessors read that object, so the first accessor call performs the load.
 */
package com.esri.arcgis.rest.server.mobileserver;

import com.esri.arcgis.rest.server.AGSConnectorFactory;
import com.esri.arcgis.rest.server.AGSRequest;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.ServiceClient;
import com.esri.arcgis.rest.server.util.ClientUtil;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A thin wrapper around a MapServer service which activates the MobileServer extension and
 * provides access to essential resources and operations.
 */

public class MobileServiceClient extends ServiceClient {
	
	private String serviceName;
	private static String SERVICE_TYPE = "MapServer";
	private static String EXTENSION_NAME = "MobileServer";
	/**
	 * Null until a load stores a non-null result; while it is null, each accessor call reruns the
	 * load.
	 */
	private JSONObject _aggregatedResource;

	public MobileServiceClient(String serviceName) {
		if(serviceName == null)
            throw new NullPointerException("serviceName");

		this.serviceName = serviceName;
    }

    public String getServiceETag() {
        return getAggregatedResource().optString("etag", null);
    }

    public JSONObject mobileServiceResource () {
    	return getAggregatedResource().optJSONObject("mobileService");
    }

    /**
     * Looks the id up in the layerNames map as a decimal string. An id with no entry gives the
     * empty string from optString; null comes back only when the map itself is missing.
     */
    public String getLayerName(long layerId) {
        JSONObject layerNames = getAggregatedResource().optJSONObject("layerNames");
        return (layerNames == null) ? null : layerNames.optString(String.valueOf(layerId));
    }

    public JSONObject getLayerNames() {
        return getAggregatedResource().optJSONObject("layerNames");
    }

    /**
     * Linear scan of the stored layers. A layer without an id reads as 0 through optLong, so
     * getLayer(0) can return such a layer; no match gives null.
     */
    public JSONObject getLayer(long layerId) {

        JSONObject aggregatedResource = getAggregatedResource();
        JSONArray layers = aggregatedResource.optJSONArray("layers");
        if (!ClientUtil.isEmptyJSONArray(layers)) {
            for (int i=0; i<layers.length(); i++) {
                JSONObject layer = layers.getJSONObject(i);
                if (layer.optLong("id") == layerId) {
                    return layer;
                }
            }
        }
        return null;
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
        JSONObject config = getAggregatedResource().optJSONObject("config");
        return config.optString("capabilities", "");
    }

    private JSONObject getAggregatedResource() {
        if (_aggregatedResource != null) {
            return _aggregatedResource;
        }

        String cacheKey = mobileServiceCacheKey();
        _aggregatedResource = ClientUtil.passThruCache(cacheKey, 
			new Callable<JSONObject>() {
			
			@Override
			public JSONObject call() throws Exception {
				// Both the config fetch and the request carry the extension name, so each one
				// addresses the MobileServer extension of the named map service.
				JSONObject serviceConfig = AGSConnectorFactory.getConnector().getServiceConfig(serviceName, SERVICE_TYPE, getExtensionType());

		        AGSRequest agsRequest = new AGSRequest.Builder()
		            .capabilities(serviceConfig.optString("capabilities",""))
		            .extensionName(getExtensionType())
		            .build();
		        
		        AGSResponse agsResponse = agsRequest.handleRequest(serviceName, SERVICE_TYPE);
		        
		        return toAggregatedResource(agsResponse, serviceConfig);
			}
		});
        
        return _aggregatedResource;
    }

    /**
     * Convert SOE response into a JSONObject
     * @param agsResponse
     * @param serviceConfig
     * @return
     */
    private JSONObject toAggregatedResource(AGSResponse agsResponse, JSONObject serviceConfig) {
        
    	JSONObject response = agsResponse.toResponseJson();
        JSONObject resource = new JSONObject();
        resource.put("mobileService", response.optJSONObject("contents"));

        JSONArray resources = response.optJSONArray("resources");
        int numResources = resources == null ? 0 : resources.length();
        for (int i = 0; i < numResources; i++) {
            JSONObject subResource = resources.optJSONObject(i);
            if (subResource == null)
            	continue;

            String subResourceName = subResource.optString("name");
            if (ClientUtil.isEmptyString(subResourceName))
            	continue;

            // Only a sub-resource named "layers" in any letter case is used. Its nested layers
            // array is reshaped by ClientUtil.toCollectionContentArray, and a later qualifying
            // sub-resource overwrites an earlier one.
            if (subResourceName.matches("(?i)layers")) {
                JSONObject subRResources = subResource.optJSONObject("resources");
                if (subRResources != null) {
                    JSONArray layers = ClientUtil.toCollectionContentArray(subRResources.optJSONArray("layers"));
                    if (layers != null)
                        resource.put("layers", layers);
                }
            }
        }

        resource.put("config", serviceConfig);
        resource.put("etag", agsResponse.getETag());

        // Builds the id-to-name map from the stored layers; a layer without a name maps to its own
        // id, e.g. {"id":3} yields the entry "3": "3". An empty or missing layer list leaves the
        // map empty but still stored.
        JSONObject layerNames = new JSONObject();
        JSONArray layers = resource.optJSONArray("layers");
        if (!ClientUtil.isEmptyJSONArray(layers)) {
            for (int i=0; i<layers.length(); i++) {
                JSONObject layer = layers.getJSONObject(i);
                layerNames.put(String.valueOf(layer.optLong("id")), layer.optString("name", String.valueOf(layer.optLong("id"))));
            }
        }
        resource.put("layerNames", layerNames);

        return resource;
    }

    @Override
    public String getExtensionType() {
    	return EXTENSION_NAME;
    }

    /**
     * Keyed by the lowercased extension name, e.g. "mobileserver:Roads", not by the MapServer
     * service type.
     */
    private String mobileServiceCacheKey() {
    	return EXTENSION_NAME.toLowerCase() + ":" + serviceName;
    }
}
