/*
 * Provides the REST resource and cache settings for a symbol service, defaulting to
 * SymbolsUtility. getAggregatedResource requests the service once, pairs its contents with the
 * service config, and stores the pair through ClientUtil.passThruCache under "symbolserver:<name>"
 * as well as in an instance field. The resource, config and max-age accessors all read from that
 * stored pair.
 */
package com.esri.arcgis.rest.server.symbolserver;

import com.esri.arcgis.rest.server.AGSConnectorFactory;
import com.esri.arcgis.rest.server.AGSRequest;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.ServiceClient;
import com.esri.arcgis.rest.server.util.ClientUtil;

import java.util.concurrent.Callable;

import org.json.JSONObject;

public class SymbolServiceClient extends ServiceClient {
    private static final String SERVICE_TYPE = "SymbolServer";
    private String serviceName = "SymbolsUtility";
    private JSONObject _aggregateResource;
    
    public SymbolServiceClient() {
    }
    
    public SymbolServiceClient(String serviceName) {
        // A null name keeps the SymbolsUtility default.
        if ( serviceName != null ) this.serviceName = serviceName;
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
        return "";
    }
    
    public JSONObject getAggregatedResource() {
        // Once set, this instance never refetches, whatever the shared cache later holds.
        if ( _aggregateResource != null ) return _aggregateResource;
        String cacheKey = symbolServiceCacheKey();
        _aggregateResource = ClientUtil.passThruCache(cacheKey, new Callable<JSONObject>() {
            @Override
            public JSONObject call() throws Exception {
                AGSRequest agsRequest = new AGSRequest.Builder().capabilities("").build();
                AGSResponse agsResponse = agsRequest.handleRequest(getServiceName(), SERVICE_TYPE);
                return toAggregatedResource(agsResponse);
            }
        });
        return _aggregateResource;
    }
    
    /** 
     * Returns the REST resource for an ArcGIS Server SymbolService, i.e., the service's
     * "contents" value in JSON format.
     * 
     * @return JSONObject 
     */
    public JSONObject symbolserverResource() {
        return getAggregatedResource().optJSONObject("symbolService");
    }

    private JSONObject toAggregatedResource(AGSResponse agsResponse) {
        JSONObject response = agsResponse.toResponseJson();
        JSONObject resource = new JSONObject();
        resource.put("symbolService", response.optJSONObject("contents"));
        resource.put("config", AGSConnectorFactory.getConnector().getServiceConfig(getServiceName(), SERVICE_TYPE, null));
        return resource;
    }

    @Override
    public JSONObject getServiceConfig() {
        return getAggregatedResource().optJSONObject("config");
    }

    @Override
    public String getServiceMaxAge() {
        JSONObject jObj = getServiceConfig();
        // Falls back to 86400 both when the config is missing and when it lacks
        // cacheControlMaxAge.
        if ( jObj == null ) return "86400";
        return getServiceConfig().optString("cacheControlMaxAge", "86400");
    }

    @Override
    public String getServiceSharedMaxAge()
    {
    	String cacheControlSharedMaxAge = null;
    	JSONObject serviceConfig = getServiceConfig();
    	if ((serviceConfig != null) && (serviceConfig.has("cacheControlSharedMaxAge")))
    	{
    		// Null unless the config explicitly sets cacheControlSharedMaxAge.
    		cacheControlSharedMaxAge = serviceConfig.optString("cacheControlSharedMaxAge", null);
    	}
    	return cacheControlSharedMaxAge;
    }
    
    private String symbolServiceCacheKey() {
        return "symbolserver:" + getServiceName();
    }


}
