/*
 * Loads a KnowledgeGraphServer service's configuration once per client, adds its item info under
 * "itemInfo", and serves capabilities, the service resource and cache-control ages from that
 * object. getAggregatedResource fills the _aggregateResource field on first use through
 * ClientUtil.passThruCache. Every other accessor reads from its result, so whichever accessor is
 * called first performs both connector fetches.
 */
package com.esri.arcgis.rest.server.knowledgeserver;

import com.esri.arcgis.rest.server.AGSConnectorFactory;
import com.esri.arcgis.rest.server.ServiceClient;
import com.esri.arcgis.rest.server.util.ClientUtil;

import org.json.JSONObject;

/**
 * A thin wrapper around an ArcGIS KnowledgeGraphServer service that provides
 * access to essential resources and operations.
 */
public class KnowledgeServiceClient extends ServiceClient {

    private static final String CACHE_CONTROL_MAX_AGE = "cacheControlMaxAge";
    private static final String CONFIG = "config";
    private static final String KNOWLEDGE_GRAPH_SERVICE = "knowledgeGraphService";
    private static final String ITEM_INFO = "itemInfo";

    private static final String SERVICE_TYPE = "KnowledgeGraphServer";

    private final String serviceName;
    private JSONObject _aggregateResource;

    /**
     * A null service name throws NullPointerException; the name is final and fixes the cache key
     * for the life of the client.
     */
    public KnowledgeServiceClient(String serviceName) {
        if(serviceName == null) {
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
        // The aggregated resource is the service config itself, so this reads a nested "config"
        // object inside it; when that object is absent the result is the empty string.
        JSONObject config = getAggregatedResource().optJSONObject(CONFIG);
        return config == null ? "" : config.optString("capabilities", "");
    }
    /**
     * Returns the nested "knowledgeGraphService" object, or the whole aggregated resource when
     * there is none.
     */
    public JSONObject knowledgeServerResource () {
        JSONObject knowledgeGraphService = getAggregatedResource().optJSONObject(KNOWLEDGE_GRAPH_SERVICE);
        if (knowledgeGraphService == null) {
            return getAggregatedResource();
        }
        return knowledgeGraphService;
    }

    public JSONObject getAggregatedResource() {

        if (_aggregateResource != null) {
            return _aggregateResource;
        }

        String cacheKey = knowledgeServiceCacheKey();

        _aggregateResource = ClientUtil.passThruCache(cacheKey, () -> {
            // Get service configuration
            JSONObject serviceConfig = AGSConnectorFactory.getConnector().getServiceConfig(serviceName, SERVICE_TYPE, null);
            // Get service itemInfo
            JSONObject itemInfo = AGSConnectorFactory.getConnector().getIteminfo(serviceName, SERVICE_TYPE);
            // The loader's result is the service config with the item info stored under
            // "itemInfo".
            serviceConfig.put(ITEM_INFO, itemInfo);
            return serviceConfig;
        });
        return _aggregateResource;
    }

    /**
     * "knowledgegraphserver:" followed by the name, the key the admin's cache clear uses
     * (RUtil.getCacheKey).
     */
    private String knowledgeServiceCacheKey() { return SERVICE_TYPE.toLowerCase() + ":" + getServiceName(); }

    /**
     * Looks for cacheControlMaxAge first in the nested "config" object, then in
     * "knowledgeGraphService". For example, with only
     * {"knowledgeGraphService":{"cacheControlMaxAge":"60"}} the result is "60", and with neither
     * the result is null.
     */
    @Override
    public String getServiceMaxAge() {
        // Check "config" first
        String cacheControlMaxAge = null;
        JSONObject serviceConfig = getAggregatedResource().optJSONObject(CONFIG);
        if(serviceConfig != null && serviceConfig.has(CACHE_CONTROL_MAX_AGE)) {
             cacheControlMaxAge = serviceConfig.optString(CACHE_CONTROL_MAX_AGE, null);
        }
        // Check "knowledgeGraphService"
        if (cacheControlMaxAge == null) {
            serviceConfig = getAggregatedResource().optJSONObject(KNOWLEDGE_GRAPH_SERVICE);
            if(serviceConfig != null && serviceConfig.has(CACHE_CONTROL_MAX_AGE)) {
                return serviceConfig.optString(CACHE_CONTROL_MAX_AGE, null);
            }
        }
        return cacheControlMaxAge;
    }

    @Override
    public String getServiceSharedMaxAge() {
        String cacheControlSharedMaxAge = null;
        JSONObject serviceConfig = getAggregatedResource().optJSONObject(CONFIG);
        if (serviceConfig != null && serviceConfig.has("cacheControlSharedMaxAge")) {
            cacheControlSharedMaxAge = serviceConfig.optString("cacheControlSharedMaxAge", null);
        }
        // Check "knowledgeGraphService"
        if (cacheControlSharedMaxAge == null) {
            serviceConfig = getAggregatedResource().optJSONObject(KNOWLEDGE_GRAPH_SERVICE);
            if(serviceConfig != null && serviceConfig.has("cacheControlSharedMaxAge")) {
                return serviceConfig.optString("cacheControlSharedMaxAge", null);
            }
        }
        return cacheControlSharedMaxAge;
    }
}
