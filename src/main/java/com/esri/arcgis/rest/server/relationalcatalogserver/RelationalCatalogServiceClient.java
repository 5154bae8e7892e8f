/*
 * Exposes a relational catalog service's configuration, read through the service connector. The
 * configuration is memoized per instance in an aggregate that holds the service config and its
 * itemInfo. The constructor loads that aggregate first. From it, the constructor builds the
 * _resource summary that resource(format) returns or reshapes. Each getter reads the same
 * aggregate, so item info is found only through itemInfo or getItemInfo, never inside
 * serviceConfig.
 */
package com.esri.arcgis.rest.server.relationalcatalogserver;

import com.esri.arcgis.rest.server.AGSConnectorFactory;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.ServiceClient;
import com.esri.arcgis.rest.server.util.ClientUtil;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class that represents a service endpoint.
 *
 */
public class RelationalCatalogServiceClient extends ServiceClient {

    /**
     * Used both for the connector lookup and as the lowercased prefix of the cache key.
     */
    public static final String SERVICE_TYPE = "RelationalCatalogServer";
    public static final String EXTENION_NAME = "RelationalDataCatalogServer";
    public static final String RESOURCE = "resource";
    public static final String JSON = "json";

    public static final String SERVICE_CONFIG = "serviceConfig";
    public static final String ITEM_INFO = "itemInfo";
    public static final String CURRENT_VERSION = "currentVersion";
    public static final String NAME = "name";
    public static final String SERVICE_NAME = "serviceName";

    public static final String DESCRIPTION = "description";
    public static final String CAPABILITIES = "capabilities";
    public static final String OPERATIONS = "operations";
    public static final String COPYRIGHT = "copyrightText";
    /**
     * Split on commas in the constructor; the single value "entities" yields one capability,
     * [{"name":"entities"}].
     */
    public static final String RCS_CAPABILITIES = "entities";
    private String serviceName; // e.g. rccsStatic

    private List<String> tokens;

    /**
     * This will hold the various resources of a service.
     * <pre>
     * {
     * "serviceConfig": {
     * ...
     * },
     * "itemInfo": {
     * ...
     * }
     * }
     * </pre>
     */
    private JSONObject _aggregatedResource;
    private JSONObject _resource = null;

    public RelationalCatalogServiceClient(String serviceName,  List<String> tokens) {
        this.tokens = tokens;
        if (serviceName == null) {
            throw new NullPointerException("serviceName");
        }
        this.serviceName = serviceName;
        // Must run before _resource is built, because the steps below read serviceConfig() from
        // the memoized aggregate.
        getAggregatedResource();
        if (_resource == null)
        {
            _resource = new JSONObject();
            // optDouble gives NaN when the key is missing or not numeric, so currentVersion is
            // then left out rather than stored as NaN.
            if (!Double.isNaN(serviceConfig().optDouble(CURRENT_VERSION))) {
                _resource.put(CURRENT_VERSION, serviceConfig().optDouble(CURRENT_VERSION));
            }
            _resource.put(NAME, this.serviceName);
            // getString throws if the config has no description, which makes construction fail.
            _resource.put(DESCRIPTION, serviceConfig().getString(DESCRIPTION));

            JSONArray capabilities = new JSONArray();
                String[] caps = RCS_CAPABILITIES.split (",");
                for (String cap: caps)
                    capabilities.put(new JSONObject().put(NAME,cap));

            _resource.put(CAPABILITIES, capabilities);
        }
    }

    /**
     * Returns the ETag of the service.
     */
    public String getServiceETag() {
        // The etag comes from the service config and is null when that key is absent.
        return serviceConfig().optString("etag", null);
    }

    /**
     * Returns the "common" portion of the service config as a JSONObject
     * @return
     * <pre>
     * {
     *   "serviceName": "rccsStatic",
     *   "description": "",
     *   "currentVersion": 10.2,
     *   "copyrightText": "",
     *   "capabilities": "",
     * }
     * </pre>
     */
    public JSONObject resource (String format) {
        // The config is fetched again from the connector on each call, bypassing the cache, and
        // serves only as the null check below.
        JSONObject serviceConfig = AGSConnectorFactory.getConnector().getServiceConfig(serviceName, SERVICE_TYPE, null);
        // Only the exact, case-sensitive format "json" gets the reshaped object. A null or other
        // format, or a missing config, returns the shared _resource itself.
        if (serviceConfig != null && format != null && format.equals(RelationalCatalogServiceClient.JSON)) {
            JSONObject resource = new JSONObject();
            // The "name" stored by the constructor becomes "serviceName" in this shape.
            resource.put(RelationalCatalogServiceClient.SERVICE_NAME, _resource.getString(RelationalCatalogServiceClient.NAME));
            resource.put(RelationalCatalogServiceClient.DESCRIPTION, _resource.getString(RelationalCatalogServiceClient.DESCRIPTION));
            if (!Double.isNaN(_resource.optDouble(RelationalCatalogServiceClient.CURRENT_VERSION))) {
                resource.put(RelationalCatalogServiceClient.CURRENT_VERSION, _resource.optDouble(RelationalCatalogServiceClient.CURRENT_VERSION));
            }
            resource.put(RelationalCatalogServiceClient.COPYRIGHT, "");
            resource.put(RelationalCatalogServiceClient.CAPABILITIES, "");
            return resource;
        }
        else
            return _resource;
    }

    /**
     * Returns the service config as a JSONObject
     */
    public JSONObject serviceConfig() {
        // getJSONObject throws if the aggregate has no serviceConfig.
        return getAggregatedResource().getJSONObject(SERVICE_CONFIG);
    }

    public JSONObject itemInfo() {
        return getAggregatedResource().optJSONObject(ITEM_INFO);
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
    public String getExtensionType() {
        return EXTENION_NAME;
    }

    @Override
    public String getCapabilities() {
        JSONObject config = serviceConfig();
        // Read as a string from the config, defaulting to ""; this is separate from the
        // capabilities array in _resource.
        return config.optString(CAPABILITIES, "");
    }

    /**
     * Returns the aggregated resource for a service, loading it through the cache
     * on first use.
     */
    private JSONObject getAggregatedResource() {
        // The per-instance memo means only the first call consults the cache.
        if (_aggregatedResource != null) {
            return _aggregatedResource;
        }
        String cacheKey = serviceCacheKey();
        _aggregatedResource = ClientUtil.passThruCache(cacheKey, new Callable<JSONObject>() {
            @Override
            public JSONObject call() throws Exception {

                JSONObject serviceConfig = AGSConnectorFactory.getConnector().getServiceConfig(serviceName, SERVICE_TYPE, null);

                // A null config from the connector makes this call throw a NullPointerException.
                JSONObject itemInfo = serviceConfig.optJSONObject(ITEM_INFO);
                return toAggregatedResource(serviceConfig, itemInfo);
            }
        });

        return _aggregatedResource;
    }

    /**
     * Associates service config with itemInfo, moving itemInfo out of the service config.
     */
    private JSONObject toAggregatedResource(JSONObject serviceConfig, JSONObject itemInfo) {
        JSONObject aggregatedResource = new JSONObject();
        aggregatedResource.putOpt(SERVICE_CONFIG, serviceConfig);
        if (itemInfo != null) {
            aggregatedResource.putOpt(ITEM_INFO, itemInfo);
            // After this removal, itemInfo is reachable only under the aggregate's ITEM_INFO key.
            serviceConfig.remove(ITEM_INFO);
        }
        return aggregatedResource;
    }

    /**
     * This will return the aggregated resource representation of a service,
     * with an empty "resources" array.
     *
     * @throws UnsupportedEncodingException
     */
    public AGSResponse getResource() throws UnsupportedEncodingException {
        AGSResponse response = null;
        try {
            JSONObject agrResource = getAggregatedResource();
            JSONArray jarr = new JSONArray();
            // This writes into the memoized aggregate itself, so later reads on this instance also
            // see the empty "resources" array.
            agrResource.put("resources", jarr);
            byte[] dataBytes = agrResource.toString().getBytes("utf-8");
            response = AGSResponse.newInstance(dataBytes, "");
        }
        catch(UnsupportedEncodingException ex) {
            // UTF-8 is a charset every Java platform supports, so this branch, which would return
            // null, should not run in practice.
            ex.printStackTrace();
        }
        return response;
    }

    /**
     * Returns the item info as a JSONObject
     */
    public JSONObject getItemInfo() {
        return getAggregatedResource().optJSONObject(ITEM_INFO);
    }

    /**
     * Returns the string representing a cache key.
     *
     */
    private String serviceCacheKey() {
        // For example, service "rccsStatic" gives the key "relationalcatalogserver:rccsStatic".
        return SERVICE_TYPE.toLowerCase() + ":" + serviceName;
    }

    public boolean hasStaticData() {
        // This is false when the key is absent or its value is not a boolean.
        return serviceConfig().optBoolean("hasStaticData", false);
    }

}
