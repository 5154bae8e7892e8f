/*
 * Loads the connector config for a named legacy GeoEnrichment service and adds the item info to it
 * under "itemInfo". The service type string is looked up once, when the class is initialised,
 * through TypeManager. The config is loaded lazily through ClientUtil.passThruCache with the key
 * "ge:<name>" and kept in a field. Capabilities and the ETag are read straight from the top level
 * of that config object. This client makes no service request, only connector lookups.
 */
package com.esri.arcgis.rest.server.geoenrichment;

import com.esri.arcgis.discovery.servicelib.type.TypeManager;
import com.esri.arcgis.rest.server.AGSConnectorFactory;
import com.esri.arcgis.rest.server.ServiceClient;
import com.esri.arcgis.rest.server.util.ClientUtil;

import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * A client for legacy GeoEnrichment Servers.
 */
public class GeoEnrichmentLegacyServiceClient extends ServiceClient {
	
    private final String serviceName;

    /**
     * Resolved once at class initialisation and shared by all instances; it is the type passed to
     * both connector calls.
     */
    private static String SERVICE_TYPE = TypeManager.getTypeManager().getServiceTypeByCLSID("esriFakeProgID.GeoEnrichmentServer");

	private JSONObject _aggregatedResource;

	/**
	 * Create a client for the specified service.
	 */
	public GeoEnrichmentLegacyServiceClient(String serviceName) {
		if (serviceName == null) {
			throw new NullPointerException("serviceName");
		}
		
		this.serviceName = serviceName;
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
        // Here the aggregated resource is the config itself, not a wrapper, so "capabilities" is
        // read from its top level.
        JSONObject config = getAggregatedResource();
        return config.optString("capabilities", "");
	}

    public String getServiceETag() {
        // Read from the top level of the config object; it is null when absent.
        return getAggregatedResource().optString("etag", null);
    }

	private JSONObject getAggregatedResource() {
		if(_aggregatedResource != null)
			return _aggregatedResource;

        final String cacheKey = serviceCacheKey();

        _aggregatedResource = ClientUtil.passThruCache(cacheKey, new Callable<JSONObject>() {
			@Override
			public JSONObject call() throws Exception {
				// Unlike the other clients, this one passes getExtensionType() as the third
				// argument, not null.
				JSONObject serviceConfig = AGSConnectorFactory.getConnector()
						.getServiceConfig(serviceName,
                                          SERVICE_TYPE,
                                          getExtensionType());
				
				JSONObject itemInfo = AGSConnectorFactory.getConnector().getIteminfo(serviceName, SERVICE_TYPE);
			    // The item info is written into the returned config object, so the stored result
			    // carries both.
			    serviceConfig.put("itemInfo", itemInfo);
			    
		        return serviceConfig;
			}
        });
		
        return _aggregatedResource;


	}

	private String serviceCacheKey() {
		// For example, service "Demo" gives the key "ge:Demo".
		return "ge:" + serviceName;
	}

}
