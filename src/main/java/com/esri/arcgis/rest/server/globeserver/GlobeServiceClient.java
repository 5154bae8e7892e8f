/*
 * Builds and keeps, for each instance, one aggregated JSON object for a named globe service. It
 * combines the connector config, the response contents, the ETag, a layer list from the "layers"
 * sub-resource, and cache and extent data from "resourceInfo". getAggregatedResource fills it
 * lazily through ClientUtil.passThruCache with the key "globeserver:<name>". The layer lookups,
 * cache getters, extent getters and config flags all read from that object, so whichever of them
 * is called first triggers the connector lookup and the service request. The config-based flags go
 * through getServiceConfig, which returns the "config" entry.
 */
package com.esri.arcgis.rest.server.globeserver;

import com.esri.arcgis.rest.server.AGSConnectorFactory;
import com.esri.arcgis.rest.server.AGSRequest;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.ServiceClient;
import com.esri.arcgis.rest.server.util.ClientUtil;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A client for GlobeServer
 */
public class GlobeServiceClient extends ServiceClient {
    private static String SERVICE_TYPE = "GlobeServer";
    private String serviceName;
    /**
     * Null until the first accessor call, then reused for the life of the instance.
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
	
    public GlobeServiceClient(String serviceName) {
        // A null name is rejected so that the cache key and the service calls always have a name.
        if (serviceName == null) {
            throw new NullPointerException("serviceName");
        }
        this.serviceName = serviceName;
    }

    private JSONObject getAggregatedResource() {
        // Reuse skips the cache and the request; a null result would leave the field null, so the
        // next call tries again.
        if(_aggregatedResource != null)
            return _aggregatedResource;

        final String cacheKey = globeServiceCacheKey();

        _aggregatedResource = ClientUtil.passThruCache(cacheKey, new Callable<JSONObject>(){
            @Override
            public JSONObject call() throws Exception
            {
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

    /**
     * Result keys: "config", "etag", "globeService" (the response contents), and optionally
     * "layers", "cacheInfo" and the geographic extents and spatial reference domain.
     */
    private JSONObject toAggregatedResource(AGSResponse agsResponse, JSONObject serviceConfig) {
        JSONObject response = agsResponse.toResponseJson();
        JSONObject resource = new JSONObject();

        resource.put("config", serviceConfig);
        String etag = agsResponse.getETag();
        resource.put("etag", etag);
        resource.put("globeService", response.optJSONObject("contents"));
        // When the response has no "resources" array, numResources is 0 and no "layers" entry is
        // added.
        JSONArray resources = response.optJSONArray("resources");
        //collect layer info from the sub resources
        int numResources = (resources == null) ? 0 : resources.length();
        for(int i=0; i < numResources; i++) {
            JSONObject subResource = resources.optJSONObject(i);
            if (subResource != null) {
                String subResourceName = subResource.optString("name");
                // Matches the whole name case-insensitively, so "Layers" or "LAYERS" both qualify;
                // if several match, the last one overwrites "layers".
                if (!ClientUtil.isEmptyString(subResourceName)
                        && subResourceName.matches("(?i)layers")) {
                    //all info is within resources in layers
                    JSONArray layers = ClientUtil.toCollectionContentArray(subResource.optJSONArray("resources"));
                    // When no layer array results, "layers" stays absent and getLayer returns null
                    // for every id.
                    if (layers != null) {
                        resource.put("layers", layers);
                    }
                }
            }
        }

        // Without "resourceInfo", the cacheInfo, extent and spatial reference domain entries are
        // all left out, so their getters return null.
        JSONObject resourceInfo = response.optJSONObject("resourceInfo");
        if (resourceInfo != null) {
            JSONObject cacheInfo = resourceInfo.optJSONObject("cacheInfo");
            JSONObject serviceResource = response.optJSONObject("contents");
            if (serviceResource != null) {
                JSONObject tileInfo = serviceResource.optJSONObject("tileInfo");
                if (tileInfo != null && cacheInfo != null) {
                    //determine the tile image extension: jpg, mixed or png
                    String tileImageExtension = tileInfo.optString("format");
                    if (tileImageExtension != null) {
                        tileImageExtension = tileImageExtension.matches("(?i)jpeg") ? "jpg" : tileImageExtension.matches("(?i)mixed") ? "mixed" : "png";
                    }
                    // This writes into the cacheInfo object from the response, and only when both
                    // tileInfo and cacheInfo exist; that object is stored just below.
                    cacheInfo.put("tileImageExtension", tileImageExtension);
                }
            }
            // cacheInfo may be null here, in which case the cache getters return null.
            resource.put("cacheInfo", cacheInfo);
            // Source keys "geoFullExtent" and "geoInitialExtent" are stored as "geogFullExtent"
            // and "geogInitialExtent", which the extent getters read.
            resource.put("geogFullExtent", resourceInfo.optJSONObject("geoFullExtent"));
            resource.put("geogInitialExtent", resourceInfo.optJSONObject("geoInitialExtent"));
            resource.put("spatialReferenceDomain", resourceInfo.optJSONObject("spatialReferenceDomain"));
        }
        return resource;
    }

    public JSONObject globeServiceResource() {
        return getAggregatedResource().optJSONObject("globeService");
    }

    /**
     * Gets the layer info for the specified layer id.
     * The layer resource comes from the aggregated resource,
     * which comes from the globe server resource when caching the service info.
     * returns layer resource, or null if none found for layer id.
     * @param layerId
     * @return
     */
    public JSONObject getLayer(long layerId) {
        JSONObject aggregatedResource = getAggregatedResource();
        JSONArray layers = aggregatedResource.optJSONArray("layers");
        // A missing or empty layer array skips the loop and yields null.
        if(!ClientUtil.isEmptyJSONArray(layers)){
            for(int i=0; i < layers.length(); i++){
                // getJSONObject throws if an entry is not a JSON object, unlike the opt methods
                // used elsewhere.
                JSONObject layer = layers.getJSONObject(i);
                // optLong gives 0 for a missing id, so a request for layer 0 also matches the
                // first layer that has no "id".
                if(layer.optLong("id") == layerId)
                    return layer;
            }
        }
        return null;
    }

	/**
	 * Gets the name of the specified layer.
	 * @param layerId
	 * @return
	 */
	public String getLayerName(long layerId){
        JSONObject layer = getLayer(layerId);
        // With no matching layer the id is returned as text, e.g. 7 gives "7"; a matching layer
        // without a name gives "".
        return (layer == null) ? String.valueOf(layerId) : layer.optString("name");
    }

    public String getLayerFolderName(long layerId) {
        JSONObject layer = getLayer(layerId);
        // The same fallback applies: the id as text when no layer matches, and "" when the layer
        // has no folder name.
        return (layer == null) ? String.valueOf(layerId) : layer.optString("layerFolderName");
    }

    @Override
	public String getCapabilities() {
		// Reads "capabilities" from the connector config stored in the aggregated resource,
		// defaulting to "".
		JSONObject config = getServiceConfig();
        return config.optString("capabilities", "");
	}

    public String getServiceETag() {
        return getAggregatedResource().optString("etag", null);
    }

    public String getCacheStorageFormat() {
        // Returns null when either cacheInfo or storageInfo is missing, and "" when storageInfo
        // has no storageFormat.
        JSONObject cacheInfo = getAggregatedResource().optJSONObject("cacheInfo");
        if (cacheInfo != null) {
            JSONObject storageInfo = cacheInfo.optJSONObject("storageInfo");
            if (storageInfo != null) {
                return storageInfo.optString("storageFormat");
            }
        } else {
            return null;
        }
        return null;
    }

    public JSONObject getCacheStorageInfo() {
        JSONObject cacheInfo = getAggregatedResource().optJSONObject("cacheInfo");
        if (cacheInfo != null) {
            return cacheInfo.optJSONObject("storageInfo");
        }
        return null;
    }

    public String getTileImageExtension() {
        JSONObject cacheInfo = getAggregatedResource().optJSONObject("cacheInfo");
        if (cacheInfo != null) {
            // Returns "" when cacheInfo exists but tileImageExtension was never set, i.e. the
            // response had no tileInfo.
            return cacheInfo.optString("tileImageExtension");
        }
        return null;
    }

    @Override
	protected JSONObject getServiceConfig() {
		return getAggregatedResource().optJSONObject("config");
	}

    /**
     * Returns the geographic full extent if it has it.
     * @return JSONObject geographic full extent
     */
    public JSONObject getGeogFullExtent() {
        return getAggregatedResource().optJSONObject("geogFullExtent");
    }

    /**
     * Returns the geographic initial extent if it has it.
     * @return
     */
    public JSONObject getGeogInitialExtent() {
        return getAggregatedResource().optJSONObject("geogInitialExtent");
    }

    /**
     * Gets the spatial reference extent if there is one, otherwise null.
     * @return
     */
    public JSONObject getSpatialReferenceDomain() {
        return getAggregatedResource().optJSONObject("spatialReferenceDomain");
    }

    /**
     * Returns true if the service is cached and has a single fused map cache,
     * otherwise false.
     * @return
     */
    public boolean isCached() {
        // Both flags must be true: the config's isCached and the service resource's
        // singleFusedMapCache; a missing flag counts as false.
        return getServiceConfig().optBoolean("isCached", false)
                && globeServiceResource().optBoolean("singleFusedMapCache", false);
    }

    public boolean isCacheOnDemand() {
        // Unlike the other flags, this one defaults to true when the config lacks the key.
        return getServiceConfig().optBoolean("cacheOnDemand", true);
    }

    public boolean isClientCachingAllowed() {
        return getServiceConfig().optBoolean("clientCachingAllowed", false);
    }

    public String getPhysicalCacheDir() {
        // Returns "" when the config has no cacheDir.
        return getServiceConfig().optString("cacheDir");
    }

    private String globeServiceCacheKey() {
        // For example, service "Earth" gives the key "globeserver:Earth".
        StringBuilder cacheKey = new StringBuilder("globeserver:").append(serviceName);
        return cacheKey.toString();
    }

}
