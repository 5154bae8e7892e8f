/*
 * Builds and keeps, for each instance, one aggregated JSON object for a named geocode service. The
 * object holds the service config from the connector under "config", the response contents under
 * "geocodeService", and the response ETag under "etag". getAggregatedResource fills it on first
 * use through ClientUtil.passThruCache with a key made from the service name, and stores it in a
 * field. The public accessors read from that object, so the first accessor call is what triggers
 * the connector lookup and the service request. Capability checks split the config's
 * comma-separated capabilities string.
 */
package com.esri.arcgis.rest.server.geocodeserver;

import com.esri.arcgis.rest.server.AGSConnectorFactory;
import com.esri.arcgis.rest.server.AGSRequest;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.ServiceClient;
import com.esri.arcgis.rest.server.util.ClientUtil;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A client for Geocode Servers.
 */
public class GeocodeServiceClient extends ServiceClient {

    private static String SERVICE_TYPE = "GeocodeServer";
    private String serviceName;
    /**
     * Null until the first accessor call; after that it holds the "geocodeService", "etag" and
     * "config" entries built by toAggregatedResource.
     */
    private JSONObject _aggregatedResource;

    public GeocodeServiceClient(String serviceName) {
        // A null name is rejected here, so the cache key and every connector or request call
        // always get a name.
        if (serviceName == null) {
            throw new NullPointerException("serviceName");
        }
        this.serviceName = serviceName;
    }

    /**
     * Returns the capabilities of this service.
     * @return capabilities string, empty if none configured.
     */
    @Override
    public String getCapabilities() {
        // Reads the serviceConfig stored under "config"; it returns "" when that config has no
        // capabilities key.
        JSONObject config = getAggregatedResource().optJSONObject("config");
        return config.optString("capabilities", "");
    }

    @Override
    public String getServiceName() {
        return serviceName;
    }

	@Override
	public String getServiceType() {
		return SERVICE_TYPE;
	}

    /**
     * Gets the geocode service resource.
     * @return geocode service resource.
     */
    public JSONObject geocodeServiceResource() {
        // This is the response's "contents" object, or null when the response had no such object.
        return getAggregatedResource().optJSONObject("geocodeService");
    }

    /**
     * Returns the ETag returned from calling the Geocode service.
     * @return ETag
     */
    public String getServiceETag() {
        // The null default means callers get null, not "", when no ETag was stored.
        return getAggregatedResource().optString("etag", null);
    }

    private JSONObject getAggregatedResource() {
        // Reusing the field avoids another cache lookup and request; if the cache returned null,
        // the next call tries again.
        if(_aggregatedResource != null) {
            return _aggregatedResource;
        }

        String cacheKey = geocodeServiceCacheKey();

        _aggregatedResource = ClientUtil.passThruCache(cacheKey, new Callable<JSONObject>(){
            @Override
            public JSONObject call() throws Exception {
                // The config is fetched first because its "capabilities" string is needed to build
                // the request.
                JSONObject serviceConfig = AGSConnectorFactory.getConnector()
                        .getServiceConfig(serviceName, SERVICE_TYPE, null);
                AGSRequest agsRequest = new AGSRequest.Builder()
                    .capabilities(serviceConfig.optString("capabilities", ""))
                    .build();
                AGSResponse agsResponse = agsRequest.handleRequest(serviceName, SERVICE_TYPE);
                return toAggregatedResource(agsResponse, serviceConfig);

            }

        });
        return _aggregatedResource;
    }

    private static JSONObject toAggregatedResource(AGSResponse agsResponse, JSONObject serviceConfig) {
        JSONObject response = agsResponse.toResponseJson();
        JSONObject resource = new JSONObject();

        // Only the "contents" part of the response is kept; other response entries are not copied.
        JSONObject serviceInfo = response.optJSONObject("contents");
        resource.put("geocodeService", serviceInfo);

        String etag = agsResponse.getETag();
        resource.put("etag", etag);
        resource.put("config", serviceConfig);

        return resource;
    }

    public JSONObject getSingleLineAddressField() {
        JSONObject serviceInfo = geocodeServiceResource();
        // Returns null when the service resource is missing, and also when it has no
        // "singleLineAddressField" object.
        return serviceInfo == null ? null : serviceInfo.optJSONObject("singleLineAddressField");
    }

    public JSONArray getAddressFields() {
        JSONObject serviceInfo = geocodeServiceResource();
        return serviceInfo == null ? null : serviceInfo.optJSONArray("addressFields");
    }

    private String geocodeServiceCacheKey() {
        // For example, service "World" gives the key "geocodeserver:World".
        StringBuilder cacheKey = new StringBuilder("geocodeserver:").append(this.serviceName);
        return cacheKey.toString();
    }

	@Override
	public boolean supportsCapability(String capability) {
		String capabilities = getCapabilities();
		// A null capability argument always yields false.
		if (capabilities != null && capability != null) {
			// For example, "Geocode, ReverseGeocode" splits into "Geocode" and " ReverseGeocode";
			// trimming and the case-insensitive compare let "reversegeocode" match the second
			// entry.
			String[] caps = capabilities.split(",");
			for (String cap: caps) {
				if (capability.equalsIgnoreCase(cap.trim())) {
					return true;
				}
			}
		}

		return false;
	}
}
