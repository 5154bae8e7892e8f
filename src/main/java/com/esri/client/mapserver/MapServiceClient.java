package com.esri.client.mapserver;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.AGSConnectorFactory;
import com.esri.client.AGSRequest;
import com.esri.client.AGSResponse;
import com.esri.client.ServiceClient;
import com.esri.client.ags.SymbolUtil;
import com.esri.client.util.ClientUtil;

import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

/**
 * Provides support for creating an ArcGIS Server map service client instance, which is used to access properties of an ArcGIS Server map service.
 */
public class MapServiceClient extends ServiceClient {

    private static String SERVICE_TYPE = "MapServer";
    private String serviceName;
    private JSONObject _aggregatedResource;

    /**
     * Constructs an instance of a map service client.
     *
     * @param serviceName the name of a valid map service.
     *
     * @throws NullPointerException if the argument is null.
     */
    public MapServiceClient(String serviceName) {

        // serviceName is part of the cache key and of every server request, so null is rejected
        // here rather than on first access.
        if (serviceName == null) {
            throw new NullPointerException("serviceName");
        }
        this.serviceName = serviceName;

    }

    @Override
    public String getCapabilities() {
        JSONObject config = getServiceConfig();
        // An absent capabilities value yields an empty string, not null.
        return config.optString("capabilities", "");
    }

    @Override
    public String getServiceName() {
        return serviceName;
    }

    @Override
    public String getServiceType() {
        return MapServiceClient.SERVICE_TYPE;
    }

    /**
     * Returns JSON representation of this map service.
     *
     * @return Map service elements as a JSON object.
     */
    public JSONObject mapServiceResource() {
        return getAggregatedResource().optJSONObject("mapService");
    }

    /**
     * Returns JSON representation of this map service layers and tables.
     *
     * @return Map service elements as a JSON object.
     */
    public JSONObject allLayersResource() {

        JSONObject aggregatedResource = getAggregatedResource();
        // A new wrapper is built on each call. Both keys are always present, as empty arrays when
        // the service has none; non-empty arrays are the cached ones themselves.
        JSONObject allLayers = new JSONObject();

        JSONArray layers = aggregatedResource.optJSONArray("layers");
        allLayers.put("layers", layers == null ? new JSONArray() : layers);

        JSONArray tables = aggregatedResource.optJSONArray("tables");
        allLayers.put("tables", tables == null ? new JSONArray() : tables);

        return allLayers;
    }

    /**
     * Returns JSON representation of this service legend which includes an array of legends for all layers.
     *
     * @return Map service elements as a JSON object.
     */
    public JSONObject legendResource() {
        return getAggregatedResource().optJSONObject("legend");
    }

    public String getCacheStorageFormat() {
        JSONObject cacheInfo = getAggregatedResource().optJSONObject("cacheInfo");
        if (cacheInfo != null) {
            JSONObject storageInfo = cacheInfo.optJSONObject("storageInfo");
            if (storageInfo != null) {
                return storageInfo.optString("storageFormat");
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    public JSONObject getCacheStorageInfo() {
        JSONObject cacheInfo = getAggregatedResource().optJSONObject("cacheInfo");
        return (cacheInfo != null) ? cacheInfo.optJSONObject("storageInfo") : null;
    }

    public String getTileImageExtension() {
        JSONObject cacheInfo = getAggregatedResource().optJSONObject("cacheInfo");
        return (cacheInfo != null) ? cacheInfo.optString("tileImageExtension") : null;
    }

    public double getWMTSScaleFactor() {
        JSONObject cacheInfo = getAggregatedResource().optJSONObject("cacheInfo");
        return (cacheInfo != null) ? cacheInfo.optDouble("wmtsScaleFactor") : 0;
    }

    @Override
    protected JSONObject getServiceConfig() {
        return getAggregatedResource().optJSONObject("config");
    }

    /**
     * Returns the full geographic extent of the service.
     *
     * @return the geographic extent as JSON object.
     */
    public JSONObject getGeogFullExtent() {
        return getAggregatedResource().optJSONObject("geogFullExtent");
    }

    /**
     * Returns the spatial reference domain of the service.
     *
     * @return domain values as JSON object.
     */
    public JSONObject getSpatialReferenceDomain() {
        return getAggregatedResource().optJSONObject("spatialReferenceDomain");
    }

    /**
     * Returns the initial geographic extent of the service.
     *
     * @return the geographic extent as JSON object.
     */
    public JSONObject getGeogInitialExtent() {
        return getAggregatedResource().optJSONObject("geogInitialExtent");
    }

    /**
     * Determines whether the server supports a particular extension.
     *
     * @param extensionType one of the supported capabilities listed in the allExtensions.
     *
     * @return True if supported, False if not supported.
     */
    public boolean supportsExtension(String extensionType) {

        if (ClientUtil.isEmptyString(extensionType)) {
            return false;
        }
        // check for extension
        final JSONArray allExtensions = getServiceConfig().optJSONArray("allExtensions");
        if (!ClientUtil.isEmptyJSONArray(allExtensions)) {
            for (int i = 0; i < allExtensions.length(); i++) {

                String type = allExtensions.getString(i);
                if (type.matches("(?i)" + extensionType)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns supportedExtensions which is a list of extensions that are enabled on top of the map service.
     *
     * @return An array of supported extension names.
     */
    public JSONArray getSupportedExtensionNames() {

        return getServiceConfig().optJSONArray("supportedExtensions");
    }

    /**
     * Specifies whether or not this map service is cached.
     *
     * @return caching status, true if cached, false if not cached.
     */
    public boolean isMapCached() {
        // Cached only when the config flag and the service's singleFusedMapCache are both true; an
        // absent flag counts as false.
        return (getServiceConfig().optBoolean("isCached", false) && mapServiceResource().optBoolean("singleFusedMapCache", false)) ? true : false;
    }

    /**
     * The cacheOnDemand property of the service.
     *
     * @return true if cacheOnDemand
     */
    public boolean isCacheOnDemand() {
        return getServiceConfig().optBoolean("cacheOnDemand", false);
    }

    /**
     * The clientCachingAllowed property of the service.
     *
     * @return true if clientCachingAllowed
     */
    public boolean isClientCachingAllowed() {
        return getServiceConfig().optBoolean("clientCachingAllowed", false);
    }

    /**
     * The physicalCacheDir property of the service.
     *
     * @return cache directory path that might not exist
     */
    public String getPhysicalCacheDir() {
        return getServiceConfig().optString("cacheDir");
    }

    /**
     * Returns the image associated with a layer for drawing the content in a legend.
     * <p>
     * The legend of the service is searched first; if no matching image is found there, the renderer of the layer is searched.
     *
     * @param layerId identifies the source layer.
     *
     * @param imageHash identifies a legend that represents the content of the layer.
     *
     * @return the JSON representation of the specific image.
     * @throws NullPointerException if imageHash is null.
     * @throws IllegalArgumentException if the specified layerId is < 0
     */

    public JSONObject layerImage(long layerId, String imageHash) {

        // Layer ids are non-negative, so the -1 default used below can never match an entry that
        // lacks an id.
        ClientUtil.throwNPEIfNull(imageHash);
        if (layerId < 0) {
            throw new IllegalArgumentException("layerId");
        }
        JSONObject resource = getAggregatedResource();
        // The legend is searched first; the layer's renderer is consulted only when no legend item
        // matches.
        JSONObject legend = resource.optJSONObject("legend");
        JSONObject image = layerLegendImage(layerId, imageHash, legend);
        if (image != null) {
            return image;
        }
        // fall through - get the symbol for a particular layer
        JSONArray layers = resource.optJSONArray("layers");

        final int layersLen = layers == null ? 0 : layers.length();
        for (int i = 0; i < layersLen; i++) {
            JSONObject layer = layers.getJSONObject(i);
            if (layer.optLong("id", -1) == layerId) {
                // The first layer with this id decides the result; if its renderer has no match,
                // null is returned without checking later layers.
                return layerSymbolImage(layerId, imageHash, layer);
            }
        }

        return null;
    }

    /**
     * A null legend, or one without a layers array, yields null.
     */
    public JSONObject layerLegendImage(long layerId, String imageHash, JSONObject legend) {
        // look for the legend image for a specific layer
        JSONArray legendLayers = legend == null ? null : legend.optJSONArray("layers");

        final int legendLayersLen = legendLayers == null ? 0 : legendLayers.length();
        for (int i = 0; i < legendLayersLen; i++) {
            JSONObject legendLayer = legendLayers.getJSONObject(i);
            if (legendLayer.optLong("layerId", -1) == layerId) {
                JSONArray legendItems = legendLayer.optJSONArray("legend");
                final int legendLen = legendItems == null ? 0 : legendItems.length();
                for (int j = 0; j < legendLen; j++) {
                    JSONObject image = legendItems.getJSONObject(j);
                    if (SymbolUtil.imageHashMatches(imageHash, image)) {
                        return image;
                    }
                }
                // Only the first legend layer carrying this id is searched; later duplicates are
                // ignored.
                break; // assume that there is only one layer per id
            }
        }
        return null;
    }

    public JSONObject layerSymbolImage(long layerId, String imageHash, JSONObject layer) {
        JSONObject drawingInfo = layer.optJSONObject("drawingInfo");
        // A layer without drawingInfo has no renderer to search, so null is returned.
        if (drawingInfo == null) {
            return null;
        }
        JSONObject renderer = drawingInfo.optJSONObject("renderer");
        return SymbolUtil.getPictureSymbolFromRenderer(renderer, imageHash);
    }

    public String getServiceETag() {
        return getAggregatedResource().optString("etag", null);
    }

    /**
     * @return True if documents (reports) associated with layers of this map service are available.
     */
    public boolean hasStaticData() {
        // Defaults to false when the config does not state it.
        return getServiceConfig().optBoolean("hasStaticData", false);
    }

    public String getStaticServiceETag() {
        // Returns null rather than an empty string when no static ETag is configured.
        return getServiceConfig().optString("staticETag", null);
    }

    public String getLayerName(long layerId) {
        JSONObject layerNames = getAggregatedResource().optJSONObject("layerNames");
        // Keys are decimal ids, e.g. layer 3 is looked up as "3".
        return layerNames == null ? null : layerNames.optString(String.valueOf(layerId));
    }

    public Long getLayerId(String name) {
        JSONObject layerNames = getAggregatedResource().optJSONObject("layerNames");
        Iterator<String> ids = layerNames.keys();
        while (ids.hasNext()) {
            String id = ids.next();
            String layerName = layerNames.optString(id, "");
            // Pattern.quote makes the name literal, so "Roads (2)" matches "roads (2)". The first
            // match in key iteration order wins.
            if (layerName.matches("(?i)" + Pattern.quote(String.valueOf(name)))) {
                // Keys were written from long ids, so they parse back to the same value.
                return Long.parseLong(id);
            }
        }
        return null;
    }

    public JSONObject getLayerNames() {
        return getAggregatedResource().optJSONObject("layerNames");
    }

    /**
     * Returns the layer or table with the given ID.
     *
     * @param layerId
     * @return Layer JSONObject.
     */
    public JSONObject getLayer(long layerId) {
        // Layers are searched before tables, so a layer hides a table that has the same id.
        JSONObject aggregatedResource = getAggregatedResource();
        JSONArray layers = aggregatedResource.optJSONArray("layers");
        if (!ClientUtil.isEmptyJSONArray(layers)) {
            for (int i = 0; i < layers.length(); i++) {
                JSONObject layer = layers.getJSONObject(i);
                if (layer.optLong("id") == layerId) {
                    return layer;
                }
            }
        }

        JSONArray tables = aggregatedResource.optJSONArray("tables");
        if (!ClientUtil.isEmptyJSONArray(tables)) {
            for (int i = 0; i < tables.length(); i++) {
                JSONObject table = tables.getJSONObject(i);
                if (table.optLong("id") == layerId) {
                    return table;
                }
            }
        }
        return null;
    }

    /**
     * Built once per instance; later calls return the same object. A null result is not kept, so
     * the next call fetches again.
     */
    private JSONObject getAggregatedResource() {
        if (this._aggregatedResource != null) {
            return this._aggregatedResource;
        }
        // The key carries a type prefix, e.g. "mapserver:Roads", so an image service with the same
        // name gets its own entry.
        String cacheKey = mapServiceCacheKey();
        this._aggregatedResource = ClientUtil.passThruCache(cacheKey, new Callable<JSONObject>() {
            public JSONObject call() throws Exception {

                // The config must be fetched first because its capabilities string is passed into
                // the request.
                final JSONObject serviceConfig = AGSConnectorFactory.getConnector().getServiceConfig(
                        serviceName, SERVICE_TYPE, null);

                final JSONObject itemInfo = AGSConnectorFactory.getConnector().getIteminfo(serviceName,
                        SERVICE_TYPE);

                final AGSRequest agsRequest = new AGSRequest.Builder()
                        .capabilities(serviceConfig.optString("capabilities", "")).build();

                final AGSResponse agsResponse = agsRequest.handleRequest(serviceName, SERVICE_TYPE);
                return MapServiceClient.toAggregatedResource(agsResponse, serviceConfig, itemInfo);
            }
        });

        return this._aggregatedResource;
    }

    /**
     * The keys written here are the ones the getters read. cacheInfo and the extents are present
     * only when the response has resourceInfo.
     */
    private static JSONObject toAggregatedResource(AGSResponse agsResponse, JSONObject serviceConfig,
            JSONObject itemInfo) {
        JSONObject response = agsResponse.toResponseJson();
        JSONObject resource = new JSONObject();
        // map service
        resource.put("mapService", response.optJSONObject("contents"));

        JSONArray resources = response.optJSONArray("resources");
        final int numResources = resources == null ? 0 : resources.length();

        for (int i = 0; i < numResources; i++) {
            JSONObject subResource = resources.optJSONObject(i);
            if (subResource != null) {
                String subResourceName = subResource.optString("name");
                if (ClientUtil.isEmptyString(subResourceName)) {
                    continue;
                }

                // The whole name must match, ignoring case; a later entry with the same name
                // replaces an earlier one.
                if (subResourceName.matches("(?i)layers")) {

                    JSONArray layers = ClientUtil.toCollectionContentArray(subResource
                            .optJSONArray("resources"));
                    // Absent collections leave the key unset; allLayersResource substitutes empty
                    // arrays for them.
                    if (layers != null) {
                        resource.put("layers", layers);
                    }

                } else if (subResourceName.matches("(?i)tables")) {

                    JSONArray tables = ClientUtil.toCollectionContentArray(subResource
                            .optJSONArray("resources"));
                    if (tables != null) {
                        resource.put("tables", tables);
                    }

                } else if (subResourceName.matches("(?i)legend")) {
                    resource.put("legend", subResource.optJSONObject("contents"));

                }
            }
        }
        String etag = agsResponse.getETag();
        resource.put("etag", etag);

        // put in the service config

        resource.put("config", serviceConfig);

        resource.put("itemInfo", itemInfo);

        // add layer names dictionary
        JSONObject layerNames = new JSONObject();
        JSONArray layers = resource.optJSONArray("layers");
        JSONArray tables = resource.optJSONArray("tables");

        if (!ClientUtil.isEmptyJSONArray(layers)) {
            for (int i = 0; i < layers.length(); i++) {
                JSONObject layer = layers.getJSONObject(i);
                if (layer.has("id")) {
                    // An unnamed entry falls back to its id text, e.g. layer 5 is named "5".
                    layerNames.put(String.valueOf(layer.optLong("id")),
                            layer.optString("name", String.valueOf(layer.optLong("id"))));
                }
            }
        }
        // Tables are written after layers, so a table that shares an id with a layer replaces that
        // layer's name.
        if (!ClientUtil.isEmptyJSONArray(tables)) {
            for (int i = 0; i < tables.length(); i++) {
                JSONObject table = tables.getJSONObject(i);
                if (table.has("id")) {
                    layerNames.put(String.valueOf(table.optLong("id")),
                            table.optString("name", String.valueOf(table.optLong("id"))));
                }
            }
        }
        resource.put("layerNames", layerNames);

        // add this mapServer's extent information
        JSONObject resourceInfo = response.optJSONObject("resourceInfo");
        if (resourceInfo != null) {
            // need to correctly set if the tiles used for this map are JPG's or PNG's
            JSONObject cacheInfo = resourceInfo.optJSONObject("cacheInfo");

            JSONObject mapServiceResource = response.optJSONObject("contents");
            if (mapServiceResource != null) {
                JSONObject tileInfo = mapServiceResource.optJSONObject("tileInfo");
                if (tileInfo != null && cacheInfo != null) {
                    String tileImageExtension = tileInfo.optString("format");
                    if (tileImageExtension != null) {
                        // "JPEG" becomes "jpg" and "Mixed" becomes "mixed"; any other format, such
                        // as "PNG32", becomes "png".
                        tileImageExtension = tileImageExtension.matches("(?i)jpeg") ? "jpg" : (tileImageExtension
                                .matches("(?i)mixed") ? "mixed" : "png");
                    }
                    cacheInfo.put("tileImageExtension", tileImageExtension);
                }
            }
            resource.put("cacheInfo", cacheInfo);
            // The server keys geoFullExtent and geoInitialExtent are stored as geogFullExtent and
            // geogInitialExtent, which the getters read.
            resource.put("geogFullExtent", resourceInfo.optJSONObject("geoFullExtent"));
            resource.put("geogInitialExtent", resourceInfo.optJSONObject("geoInitialExtent"));
            resource.put("spatialReferenceDomain", resourceInfo.optJSONObject("spatialReferenceDomain"));
        }
        return resource;
    }

    public JSONObject getItemInfo() {
        return getAggregatedResource().optJSONObject("itemInfo");
    }

    private String mapServiceCacheKey() {
        return "mapserver:" + serviceName;
    }

    public String getCacheSpatialReferenceType() {
        JSONObject cacheInfo = getAggregatedResource().optJSONObject("cacheInfo");
        return (cacheInfo != null) ? cacheInfo.optString("spatialReferenceType") : null;
    }

}
