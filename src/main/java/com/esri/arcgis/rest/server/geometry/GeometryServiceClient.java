package com.esri.arcgis.rest.server.geometry;

import com.esri.arcgis.rest.server.AGSRequest;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.ServiceClient;
import com.esri.arcgis.rest.server.util.ClientUtil;

import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * A client for Geometry Servers.
 */
public class GeometryServiceClient extends ServiceClient {

    private static String SERVICE_TYPE = "GeometryServer";
    // Default service name, used unless another one is given
    private String serviceName = "Geometry";
    private JSONObject _aggregateResource;

    public GeometryServiceClient() {
    }

    /**
     * A null name keeps the default "Geometry" instead of throwing, unlike the other clients.
     */
    public GeometryServiceClient(String serviceName) {
        if (serviceName != null) {
            this.serviceName = serviceName;
        }
    }

    /**
     * Returns the service name.
     * @return service name.
     */
    @Override
    public String getServiceName() {
        return serviceName;
    }
    
    /**
     * Returns the service type.
     * @return service type.
     */
	@Override
	public String getServiceType() {
		return SERVICE_TYPE;
	}

    /**
     * Returns the capabilities of this service.
     * @return always an empty string.
     */
	@Override
	public String getCapabilities() {
		return "";
	}
	
    /**
     * Returns aggregated JSON resource built from
     * the service request result.
     * 
     * @return JSONObject resource.
     */
	public JSONObject getAggregateResource(){
		// Built once per instance and shared through ClientUtil.passThruCache. No service config
		// is read, so the request carries empty capabilities.
		if(_aggregateResource != null)
			return _aggregateResource;

		final String cacheKey = geometryServiceCacheKey();

		_aggregateResource = ClientUtil.passThruCache(cacheKey, new Callable<JSONObject>(){
			@Override
			public JSONObject call() throws Exception {
				AGSRequest agsRequest = new AGSRequest.Builder()
						.capabilities("")
						.build();
				// Goes through getServiceName(), so an override of the name changes both the
				// request and the cache key.
				AGSResponse agsResponse = agsRequest.handleRequest(getServiceName(),SERVICE_TYPE);

				return toAggregatedResource(agsResponse);
			}

		});

		return _aggregateResource;
	}

    /**
     * Returns the geometry service resource.
     * @return geometry service resource.
     */
    public JSONObject geometryserverResource() {
        return getAggregateResource().optJSONObject("geometryService");
    }

    /**
     * Reads the geometry response result and converts it to an aggregated resource object.
     * 
     * @param agsResponse
     * @return JSONObject aggregated resource
     */
    private JSONObject toAggregatedResource(AGSResponse agsResponse) {
        JSONObject response = agsResponse.toResponseJson();
        JSONObject resource = new JSONObject();

        // Only the "contents" object is kept. The value is null if the response has none.
        resource.put("geometryService", response.optJSONObject("contents"));
        return resource;
    }

    private String geometryServiceCacheKey() {
        // With the default name the key is "geometyserver:Geometry".
        StringBuilder cacheKey = new StringBuilder("geometyserver:").append(getServiceName());
        return cacheKey.toString();
    }
}
