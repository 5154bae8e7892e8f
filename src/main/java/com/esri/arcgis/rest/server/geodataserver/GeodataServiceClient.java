/*
 * Fetches the service config and a service response for a named geodata service the first time
 * they are needed, and keeps them in one JSON object on the instance. Unlike the other clients, it
 * calls the connector and the request handler directly, without a pass-through cache, and it
 * stores the whole response JSON under "geodataService". The ETag and config accessors, and
 * through them the capabilities, all read from that object.
 */
package com.esri.arcgis.rest.server.geodataserver;

import com.esri.arcgis.rest.server.AGSConnectorFactory;
import com.esri.arcgis.rest.server.AGSRequest;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.ServiceClient;

import org.json.JSONObject;

public class GeodataServiceClient extends ServiceClient {

    private static String SERVICE_TYPE = "GeoDataServer";
    private String serviceName;
    /**
     * Null until the first accessor call; it holds the "config", "etag" and "geodataService"
     * entries.
     */
    private JSONObject _aggregatedResource;

    @Override
    public String getServiceName() {
		return serviceName;
	}

    @Override
    public String getServiceType() {
		return SERVICE_TYPE;
	}

    private JSONObject getAggregatedResource() {
        // Later calls on the same instance reuse the stored object and make no new connector call
        // or request.
        if(_aggregatedResource != null) {
            return _aggregatedResource;
        }

        // The config comes first because its "capabilities" string configures the request built
        // next.
        JSONObject serviceConfig = AGSConnectorFactory.getConnector()
                .getServiceConfig(serviceName, SERVICE_TYPE, null);
        AGSRequest agsRequest = new AGSRequest.Builder()
            .capabilities(serviceConfig.optString("capabilities", ""))
            .build();
        AGSResponse agsResponse = agsRequest.handleRequest(serviceName, SERVICE_TYPE);

        _aggregatedResource = toAggregatedResource(agsResponse, serviceConfig);
        return _aggregatedResource;
    }

    public JSONObject geodataServiceResource() {
        return getAggregatedResource().optJSONObject("geodataService");
    }

    private static JSONObject toAggregatedResource(AGSResponse agsResponse, JSONObject serviceConfig) {
        JSONObject response = agsResponse.toResponseJson();
        JSONObject resource = new JSONObject();

        resource.put("config", serviceConfig);

        String etag = agsResponse.getETag();
        resource.put("etag", etag);

        // This is the whole response JSON, not just its "contents" part as in the geocode and
        // globe clients.
        resource.put("geodataService", response);
        return resource;
    }

	/**
	 * Create a GeodataServiceClient for the specified service.
	 */
    public GeodataServiceClient(String serviceName) {
        // A null name is rejected so that the connector and request calls always get a service
        // name.
        if (serviceName == null) {
            throw new NullPointerException("serviceName");
        }
        this.serviceName = serviceName;
    }

    public String getServiceETag() {
        return getAggregatedResource().optString("etag", null);
    }

	@Override
	protected JSONObject getServiceConfig() {
		// Returns the serviceConfig stored under "config", so getCapabilities reads the
		// capabilities from the connector's config.
		return getAggregatedResource().optJSONObject("config");
	}

	@Override
	public String getCapabilities() {
		JSONObject config = getServiceConfig();
        return config.optString("capabilities", "");
	}

    private String geodataServiceCacheKey() {
        StringBuilder cacheKey = new StringBuilder("geodataserver:").append(this.serviceName);
        return cacheKey.toString();
    }
}
