package com.esri.arcgis.rest.server.mapserver;

import com.esri.arcgis.discovery.GISServiceTypes;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.services.PortalProperties;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;
import com.esri.arcgis.discovery.util.StringUtil;
import com.esri.arcgis.rest.framework.util.JSONUtil;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.server.AGSConnectorFactory;
import com.esri.arcgis.rest.server.AGSRequest;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.ServiceClient;
import com.esri.arcgis.rest.server.ags.SymbolUtil;
import com.esri.arcgis.rest.server.util.ClientUtil;
import com.esri.arcgis.rest.server.util.IOUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client for one map service. Most getters read from a single aggregated JSON resource that is
 * built on first use and kept per instance.
 */
public class MapServiceClient extends ServiceClient {
    /** SERVICE TYPE */
    private static String SERVICE_TYPE = "MapServer";

    private String serviceName;
    private JSONObject _aggregatedResource;
    private JSONObject _serviceConfig;

    /**
     * Constructor for MapServiceClient
     *
     * @param serviceName
     */
    public MapServiceClient(String serviceName) {
        // serviceName is required because cache keys, connector calls and cache paths are all
        // built from it.
        if (serviceName == null)
            throw new NullPointerException("serviceName");

        this.serviceName = serviceName;
    }

    /**
     * @see com.esri.arcgis.rest.server.ServiceClient#getCapabilities()
     */
    @Override
    public String getCapabilities() {

        JSONObject config = getServiceConfig();
        return config.optString("capabilities", "");
    }

    /*
     * (non-Javadoc)
     * @see com.esri.arcgis.rest.server.ServiceClient#getServiceName()
     */
    @Override
    public String getServiceName() {
        return serviceName;
    }

    /*
     * (non-Javadoc)
     * @see com.esri.arcgis.rest.server.ServiceClient#getServiceType()
     */
    @Override
    public String getServiceType() {
        return SERVICE_TYPE;
    }

    /**
     * map
     *
     * @return The MapServer resource for the map service. The object has properties for common members.
     */
    public JSONObject mapServiceResource() {
        JSONObject aggregatedResource = getAggregatedResource();
        return aggregatedResource.optJSONObject("mapService");
    }

    /**
     * layers
     *
     * @return An array of layers and tables in the map
     */
    public JSONObject allLayersResource() {
        JSONObject aggregatedResource = getAggregatedResource();
        JSONObject allLayers = new JSONObject();
        JSONArray layers = aggregatedResource.optJSONArray("layers");
        allLayers.put("layers", layers == null ? new JSONArray() : layers);
        JSONArray tables = aggregatedResource.optJSONArray("tables");
        allLayers.put("tables", tables == null ? new JSONArray() : tables);
        return allLayers;
    }

    /**
     * legend
     *
     * @return expanded legend JSON; expansion includes the images. The results of this operation are suitable to use if you want to get the legend images
     *         without using the {@link #layerImage(long, String)} method.
     *
     */
    public JSONObject legendResource() {
        JSONObject aggregatedResource = getAggregatedResource();

        return aggregatedResource.optJSONObject("legend");
    }

    /**
     * Gets the cache storage format string for .bundle cache
     *
     * @return
     */
    public String getCacheStorageFormat() {
        String storageFormat = null;
        JSONObject jsonObj = getAggregatedResource();

        JSONObject cacheInfo = jsonObj.optJSONObject("cacheInfo");
        if (cacheInfo != null) {
            JSONObject storageInfo = cacheInfo.optJSONObject("storageInfo");
            if (storageInfo != null)
                storageFormat = storageInfo.optString("storageFormat");
        }

        return storageFormat;
    }

    /**
     * Gets the cache storage info JSONobject
     *
     * @return JSONObject storage info json
     */
    public JSONObject getCacheStorageInfo() {
        JSONObject storageInfo = null;
        JSONObject jsonObj = getAggregatedResource();

        JSONObject cacheInfo = jsonObj.optJSONObject("cacheInfo");
        if (cacheInfo != null) {
            storageInfo = cacheInfo.optJSONObject("storageInfo");
        }

        return storageInfo;
    }

    /**
     * Gets the tile image extension
     *
     * @return tile image extension
     */
    public String getTileImageExtension() {
        JSONObject jsonObj = getAggregatedResource();

        JSONObject cacheInfo = jsonObj.optJSONObject("cacheInfo");
        if (cacheInfo != null) {
            String tileExt = cacheInfo.optString("tileImageExtension", null);
            if (tileExt == null) {
                JSONObject tileImageInfo = cacheInfo.optJSONObject("tileImageInfo");
                if (tileImageInfo != null)
                    tileExt = tileImageInfo.optString("format");
            }

            return tileExt;
        }

        return null;
    }

    /**
     * Is the .bundle cache compact V2.
     *
     * @return Returns true if compact V2 cache
     */
    public boolean isCompactV2() {
        JSONObject jsonObj = getAggregatedResource();

        JSONObject cacheInfo = jsonObj.optJSONObject("cacheInfo");
        if (cacheInfo != null)
            return cacheInfo.optBoolean("compactV2");

        return false;
    }

    /**
     * Returns the scale factor for a compact V2 WMTS tiling scheme.
     *
     * @return
     */
    public double getWMTSScaleFactor() {
        double scaleFactor = 0.0;
        JSONObject jsonObj = getAggregatedResource();

        JSONObject cacheInfo = jsonObj.optJSONObject("cacheInfo");
        if (cacheInfo != null)
            scaleFactor = cacheInfo.optDouble("wmtsScaleFactor", -1);

        return scaleFactor;
    }

    /**
     * @return the service configuration as defined by the mapserver?f=json end point
     */
    @Override
    public JSONObject getServiceConfig() {
        JSONObject aggregatedResource = getAggregatedResource();
        return aggregatedResource.optJSONObject("config");
    }

    /**
     * @return The full extent of the map in geographic coordinates; set in geographic but also contain WKID for projected coordinate systems
     */
    public JSONObject getGeogFullExtent() {
        JSONObject aggregatedResource = getAggregatedResource();

        return aggregatedResource.optJSONObject("geogFullExtent");
    }

    /**
     * @return The valid spatial reference domain of the map serivce.
     */
    public JSONObject getSpatialReferenceDomain() {
        JSONObject aggregatedResource = getAggregatedResource();

        return aggregatedResource.optJSONObject("spatialReferenceDomain");
    }

    /**
     * @return The default extent that the server suggests you use to initially display the map; set in geographic but also contain WKID for projected
     *         coordinate systems
     */
    public JSONObject getGeogInitialExtent() {
        JSONObject aggregatedResource = getAggregatedResource();

        return aggregatedResource.optJSONObject("geogInitialExtent");
    }

    /**
     * boolean to verify if a service supports a specific extension.</br>The service configuration is used to verify if a service supports a specific
     * extension. If the service doesn't support an extension type of the extensionType specified it will return false otherwise it returns true.
     *
     * @param extensionType
     *            valid discoverable extension types
     * @return true is support for extension is true else false
     */
    public boolean supportsExtension(String extensionType) {
        if (ClientUtil.isEmptyString(extensionType))
            return false;

        JSONArray allExtensions = getServiceConfig().optJSONArray("allExtensions");
        if (ClientUtil.isEmptyJSONArray(allExtensions))
            return false;

        for (int i = 0; i < allExtensions.length(); i++) {
            String type = allExtensions.getString(i);
            // extensionType is used as a regular expression. It must match the whole entry,
            // ignoring case, so characters such as '.' or '*' act as regex syntax.
            if (type.matches("(?i)" + extensionType))
                return true;
        }

        return false;
    }

    /**
     * Gets the supported extension names from the service configuration
     *
     * @return JSONArray supported extension names
     */
    public JSONArray getSupportedExtensionNames() {
        return getServiceConfig().optJSONArray("supportedExtensions");
    }

    /**
     * isMapCached
     *
     * @return true if the service is cached, otherwise false.
     */
    public boolean isMapCached() {

        // The map counts as cached only when the config says isCached and the mapService also has
        // singleFusedMapCache set.
        return getServiceConfig().optBoolean("isCached", false) && mapServiceResource() != null
                && mapServiceResource().optBoolean("singleFusedMapCache", false);
    }

    /**
     * Is service configured for cache on demand.
     *
     * @return true if cache on demand configured for the service
     */
    public boolean isCacheOnDemand() {
        return getServiceConfig().optBoolean("cacheOnDemand", false);
    }

    /**
     * Gets flag configuration for client caching.
     *
     * @return client caching configuration
     */
    public boolean isClientCachingAllowed() {
        return getServiceConfig().optBoolean("clientCachingAllowed", false);
    }

    /**
     * Gets the physical cache directory.
     *
     * @return The cache directory
     */
    public String getPhysicalCacheDir() {
        return getServiceConfig().optString("cacheDir");
    }

    /**
     * layerImage
     *
     * @param layerId
     *            identifier of layer to get image for
     * @param imageHash
     *            hash image code
     * @return A JSONObject that has the associated image. The ImageData property has the image as a base64 encoded.
     * @throws IllegalArgumentException
     *             if layerId < 0
     * @throws NullPointerException
     *             if imageHash is null
     */

    public JSONObject layerImage(long layerId, String imageHash) {
        ClientUtil.throwNPEIfNull(imageHash);

        if (layerId < 0)
            throw new IllegalArgumentException("layerId");

        JSONObject resource = getAggregatedResource();

        JSONObject legend = resource.optJSONObject("legend");

        if (legend == null) {
            JSONArray layers = resource.optJSONArray("layers");
            // When there is no top-level legend, layerId is used as a position in the layers
            // array, not matched against the "id" field.
            if (layers != null && layers.optJSONObject((int) layerId) != null) {
                legend = layers.optJSONObject((int) layerId).optJSONObject("legend");
            }
        }

        // The legend is searched first. The renderer's picture symbols are searched only when no
        // legend item matches the hash.
        JSONObject image = layerLegendImage(layerId, imageHash, legend);

        if (image != null) {
            return image;
        }

        JSONArray layers = resource.optJSONArray("layers");

        int layersLen = layers == null ? 0 : layers.length();
        for (int i = 0; i < layersLen; i++) {
            JSONObject layer = layers.getJSONObject(i);
            // A layer without an id gets -1. layerId was checked to be non-negative, so such a
            // layer never matches.
            long id = layer.optLong("id", -1L);
            if (id == layerId) {
                return layerSymbolImage(layerId, imageHash, layer);
            }
        }

        return null;
    }

    /**
     * Finds the legend item of the given layer whose image matches the hash.
     *
     * @param layerId
     * @param imageHash
     * @param legend
     * @return
     */
    public JSONObject layerLegendImage(long layerId, String imageHash, JSONObject legend) {
        JSONArray legendLayers = legend == null ? null : legend.optJSONArray("layers");
        int legendLayersLen = legendLayers == null ? 0 : legendLayers.length();
        for (int i = 0; i < legendLayersLen; i++) {
            JSONObject legendLayer = legendLayers.getJSONObject(i);
            // Legend layers are matched on "layerId" or "id". Legacy tiled legends are built from
            // mapService layers that carry both keys.
            if (legendLayer.optLong("layerId", -1L) == layerId || legendLayer.optLong("id", -1L) == layerId) {
                JSONArray legendItems = legendLayer.optJSONArray("legend");
                int legendLen = legendItems == null ? 0 : legendItems.length();
                for (int j = 0; j < legendLen; j++) {
                    JSONObject image = legendItems.getJSONObject(j);
                    if (SymbolUtil.imageHashMatches(imageHash, image)) {
                        return image;
                    }
                }
                // Only the first legend layer with this id is searched. A miss there returns null
                // without checking later entries.
                break;
            }
        }
        return null;
    }

    /**
     * Finds the picture symbol matching the hash in the renderer of the layer.
     *
     * @param layerId
     * @param imageHash
     * @param layer
     * @return
     */
    public JSONObject layerSymbolImage(long layerId, String imageHash, JSONObject layer) {
        JSONObject drawingInfo = layer.optJSONObject("drawingInfo");

        if (drawingInfo == null)
            return null;

        JSONObject renderer = drawingInfo.optJSONObject("renderer");

        return SymbolUtil.getPictureSymbolFromRenderer(renderer, imageHash);
    }

    /**
     * @return The etag assigned to the service
     */
    public String getServiceETag() {
        // Returns null when no etag was stored.
        return getAggregatedResource().optString("etag", null);
    }

    /**
     * static data
     *
     * @return true if the data of map service is static.
     */
    public boolean hasStaticData() {
        return getServiceConfig().optBoolean("hasStaticData", false);
    }

    /**
     * The static service etag.
     *
     * @return the static etag if the service has static data else it returns null.
     */
    public String getStaticServiceETag() {
        return getServiceConfig().optString("staticETag", null);
    }

    /*
     * (non-Javadoc)
     * @see com.esri.arcgis.rest.server.ServiceClient#getServiceMaxAge()
     */
    @Override
    public String getServiceMaxAge() {
        return getServiceConfig().optString("cacheControlMaxAge", null);
    }

    /*
     * (non-Javadoc)
     * @see com.esri.arcgis.rest.server.ServiceClient#getServiceSharedMaxAge()
     */
    @Override
    public String getServiceSharedMaxAge() {
        String cacheControlSharedMaxAge = null;
        JSONObject serviceConfig = getServiceConfig();
        if (serviceConfig != null) {
            // Unlike getServiceMaxAge, this tolerates a missing config and returns null.
            if (serviceConfig.has("cacheControlSharedMaxAge"))
                cacheControlSharedMaxAge = serviceConfig.optString("cacheControlSharedMaxAge", null);
        }

        return cacheControlSharedMaxAge;
    }

    /**
     * getLayerName
     *
     * @param layerId
     *            identifier of layer
     * @return name of layer with with layerId
     */
    public String getLayerName(long layerId) {
        JSONObject layerNames = getAggregatedResource().optJSONObject("layerNames");
        // Returns null only when layerNames is absent. An unknown id gives "".
        return layerNames == null ? null : layerNames.optString(String.valueOf(layerId));
    }

    /**
     * Looks up the id of a layer by its name, ignoring case.
     *
     * @param name
     * @return
     */
    public Long getLayerId(String name) {

        JSONObject layerNames = getAggregatedResource().optJSONObject("layerNames");
        Iterator<String> ids = layerNames.keys();

        while (ids.hasNext()) {
            String id = ids.next();
            String layerName = layerNames.optString(id, "");
            // name must equal the whole layer name, ignoring case. The first match in the key
            // order of the JSONObject wins.
            if (layerName.equalsIgnoreCase(name)) {
                return Long.parseLong(id);
            }
        }

        return null;
    }

    /**
     * getLayerNames
     *
     * @return names of layers by id
     */
    public JSONObject getLayerNames() {
        return getAggregatedResource().optJSONObject("layerNames");
    }

    /**
     * getLayer
     *
     * @param layerId
     *            identifier of layer with in map
     * @return layer identified by layerId
     */
    public JSONObject getLayer(long layerId) {
        return getLayer(layerId, true);
    }

    /**
     * Gets the layer information
     *
     * @param layerId
     *            layerId
     * @param includePortalItemId
     *            true if include portal item id, else false
     * @return JSONObject layer
     */
    public JSONObject getLayer(long layerId, boolean includePortalItemId) {
        JSONObject aggregatedResource = getAggregatedResource();

        JSONArray layers = aggregatedResource.optJSONArray("layers");
        if (!ClientUtil.isEmptyJSONArray(layers)) {
            // Layers are searched before tables, so when a layer and a table share an id the layer
            // is returned. optLong("id") gives 0 when the key is missing, so an entry without an
            // id matches layerId 0.
            JSONObject layer = JSONUtil.findObjectInJSONArray(layers, l -> l.optLong("id") == layerId);
            addPortalItemIdToLayer(layer, includePortalItemId);
            if (layer != null)
                return layer;
        }

        JSONArray tables = aggregatedResource.optJSONArray("tables");
        if (!ClientUtil.isEmptyJSONArray(tables)) {
            JSONObject table = JSONUtil.findObjectInJSONArray(tables, t -> t.optLong("id") == layerId);
            addPortalItemIdToLayer(table, includePortalItemId);
            // Once tables is non-empty, its lookup result is returned even when it is null.
            return table;
        }

        return null;
    }

    /**
     * Adds the portal item id to layer
     *
     * @param layer
     *            layer
     * @param includePortalItemId
     *            true if include portal item id, else false
     */
    private void addPortalItemIdToLayer(JSONObject layer, boolean includePortalItemId) {
        if (layer == null)
            return;

        if (includePortalItemId) {
            // The serviceItemId is written into the layer object that getLayer returns.
            String portalItemId = getPortalItemId();
            if (portalItemId != null)
                layer.put("serviceItemId", portalItemId);
        }
    }

    /*
     * AggregatedResource is a JSONObject that represents the service contents of a map service
     *
     * {
     *  "mapService": — Same as default JSON response
     *  "layers": — If this is not a caching-only service, will match
     *             the private REST JSON response to the mapService
     *  "tables": — If this is not a caching-only service, will match
     *             the private REST JSON response to the mapService
     *  "legend": — If this is not a caching-only service, will match
     *             the private legend REST JSON response to the mapService
     *  "etag": The etag of the private REST response for the mapService
     *  "config": The service definition of the mapService
     *  "itemInfo": The itemInfo associated with the service
     *  "layerNames": JSONObject whose key is layer id and value is the nae of the layer
     * }
     */
    private JSONObject getAggregatedResource() {
        if (_aggregatedResource != null)
            return _aggregatedResource;

        String cacheKey = mapServiceCacheKey();

        // The result is kept in the field after the first call, so later calls on this instance
        // skip the cache. The cache key depends only on serviceName.
        _aggregatedResource = ClientUtil.passThruCache(cacheKey, new Callable<JSONObject>() {

            @Override
            public JSONObject call() throws Exception {
                JSONObject serviceConfig = AGSConnectorFactory.getConnector().getServiceConfig(serviceName, SERVICE_TYPE, null);

                JSONObject itemInfo = AGSConnectorFactory.getConnector().getIteminfo(serviceName, SERVICE_TYPE);

                // Add the Tilemap capability if Tiles is present but Tilemap is not
                String capabilities = serviceConfig.optString("capabilities", "");
                if (capabilities != null) {
                    // Tilemap is added whenever "tiles" appears and "tilemap" does not, ignoring
                    // case. "TilesOnly" also contains "tiles", so tiles-only services get it too.
                    // Example: "Map,Tiles" becomes "Map,Tiles,Tilemap". This altered config is
                    // passed to the AGSRequest and stored under "config", so getCapabilities
                    // reports Tilemap as well.
                    if (capabilities.toLowerCase().contains("tiles") && !capabilities.toLowerCase().contains("tilemap")) {
                        capabilities = capabilities + ",Tilemap";
                        serviceConfig.put("capabilities", capabilities);
                        capabilities = serviceConfig.optString("capabilities", "");
                    }
                }

                AGSRequest agsRequest = new AGSRequest.Builder().capabilities(capabilities).orginalRequestCfgName(serviceName)
                        .orginalRequestCfgType(SERVICE_TYPE).build();

                AGSResponse agsResponse = null;
                // Tiles-only services are answered from the stored service description instead of
                // a live request. A null description aborts the load.
                if (isTilesOnlyService(serviceConfig)) {
                    JSONObject serviceDescription = getServiceDescription(serviceConfig);
                    if (serviceDescription == null)
                        throw new Exception("Service Description is null, check 'root.json or mapserver.json' file");

                    try {
                        if (serviceDescription != null) {
                            // currentVersion on the stored description is always overwritten with
                            // 12.0.
                            double currentVersion = Double.parseDouble("12.00");
                            serviceDescription.put("currentVersion", currentVersion);
                        }

                        agsResponse = AGSResponse.newInstance(serviceDescription.toString().getBytes("utf-8"), null);
                    } catch (Exception ex) {
                    }
                } else
                    agsResponse = agsRequest.handleRequest(serviceName, SERVICE_TYPE);

                return toAggregatedResource(agsResponse, serviceConfig, itemInfo);
            }

        });

        return _aggregatedResource;
    }

    /**
     * Computes the aggregated resource. This method (toAggregatedResource) has various special conditions for legacy caching only services to make them
     * seem somewhat similar to other REST services
     *
     * @param agsResponse
     *            - response from handling this request
     * @param serviceConfig
     *            - service configuration
     * @param itemInfo
     *            - item info
     *
     * @return
     */
    private JSONObject toAggregatedResource(AGSResponse agsResponse, JSONObject serviceConfig, JSONObject itemInfo) {
        JSONObject resource = null;
        JSONObject response = agsResponse.toResponseJson();

        resource = new JSONObject();

        // Computing mapService

        JSONObject jObj = response.optJSONObject("contents");

        // Without contents the response is treated as a V2 bundle mapservice json, and its type is set to MapServer.
        if (jObj == null) {
            // A response without "contents" is treated as V2 bundle mapservice JSON.
            jObj = getV2JSONResponse(agsResponse);
        }

        // Extensions, resampling and capabilities in mapService always come from the service
        // config. resampling is set only when the config has that key.
        if (serviceConfig != null && jObj != null) {
            JSONArray jsonArray = serviceConfig.optJSONArray("allExtensions");
            jObj.put("supportedExtensions", ClientUtil.jsonArrayToCSV(jsonArray, ""));

            if (serviceConfig.has("resampling"))
                jObj.put("resampling", serviceConfig.optBoolean("resampling", false));

            jObj.put("capabilities", serviceConfig.optString("capabilities", ""));

            // The portal item id comes from the config's portalProperties first and from the Admin
            // API only when that is empty.
            String portalItemId = getPortalItemIdFromServiceConfig(serviceConfig);

            if (ClientUtil.isEmptyString(portalItemId))
                portalItemId = getPortalServiceItemIdFromAdmin();

            if (portalItemId != null)
                jObj.put("serviceItemId", portalItemId);
        }

        resource.put("mapService", jObj);

        // Each resource name must match "layers", "tables" or "legend" in full, ignoring case.
        // Other resources are ignored.
        JSONArray resources = response.optJSONArray("resources");
        int numResources = resources == null ? 0 : resources.length();
        for (int i = 0; i < numResources; i++) {
            JSONObject subResource = resources.optJSONObject(i);
            if (subResource != null) {
                String subResourceName = subResource.optString("name");
                if (!ClientUtil.isEmptyString(subResourceName)) {

                    // Note that this layers block only occurs for services that aren't caching only,
                    // otherwise the layers are taken from the mapService near the bottom of this method.
                    if (subResourceName.matches("(?i)layers")) {

                        JSONArray layers = ClientUtil.toCollectionContentArray(subResource.optJSONArray("resources"));
                        if (layers != null)
                            resource.put("layers", layers);

                    }
                    // Like layers, tables only occur for services that aren't caching only.
                    else if (subResourceName.matches("(?i)tables")) {
                        JSONArray tables = ClientUtil.toCollectionContentArray(subResource.optJSONArray("resources"));
                        if (tables != null)
                            resource.put("tables", tables);
                    }

                    else if (subResourceName.matches("(?i)legend")) {
                        resource.put("legend", subResource.optJSONObject("contents"));
                    }

                }
            }
        }

        String etag = agsResponse.getETag();
        resource.put("etag", etag);

        resource.put("config", serviceConfig);
        resource.put("itemInfo", itemInfo);

        // layerNames maps the id as a string to the name. When there is no name, the id itself is
        // used, e.g. {"id":3} gives "3" -> "3". Tables are added after layers, so a table whose id
        // equals a layer's id overwrites that name.
        JSONObject layerNames = new JSONObject();
        JSONArray layers = resource.optJSONArray("layers");
        JSONArray tables = resource.optJSONArray("tables");

        if (!ClientUtil.isEmptyJSONArray(layers)) {
            for (int i = 0; i < layers.length(); i++) {
                JSONObject layer = layers.getJSONObject(i);
                if (layer.has("id"))
                    layerNames.put(String.valueOf(layer.optLong("id")), layer.optString("name", String.valueOf(layer.optLong("id"))));
            }
        }

        if (!ClientUtil.isEmptyJSONArray(tables)) {
            for (int i = 0; i < tables.length(); i++) {
                JSONObject table = tables.getJSONObject(i);
                if (table.has("id"))
                    layerNames.put(String.valueOf(table.optLong("id")), table.optString("name", String.valueOf(table.optLong("id"))));
            }
        }

        resource.put("layerNames", layerNames);

        // Must run after "mapService" is put, because the cache-only branch of processCacheInfo
        // reads it from resource.
        processCacheInfo(resource, response);

        JSONObject resourceInfo = response.optJSONObject("resourceInfo");

        if (resourceInfo != null) {
            resource.put("geogFullExtent", resourceInfo.optJSONObject("geoFullExtent"));
            resource.put("geogInitialExtent", resourceInfo.optJSONObject("geoInitialExtent"));
            resource.put("spatialReferenceDomain", resourceInfo.optJSONObject("spatialReferenceDomain"));
        }

        // Tiled legacy service (no resources of it's own, aka layers or legend)
        else {
            // Remember, this jObj is the revised mapService response.
            JSONObject mapJsonObj = resource.optJSONObject("mapService");
            // Legacy tiled services take their layers from the mapService JSON, replacing any
            // layers from resources. The legend entries are the same objects as those layers, so
            // the added layerId and layerName also show up under "layers". The names of these
            // layers are added to layerNames here.
            if (mapJsonObj != null) {
                resource.put("layers", mapJsonObj.optJSONArray("layers"));

                JSONArray layerLegendsArray = mapJsonObj.optJSONArray("layers");
                JSONArray newLayerLegendsArray = new JSONArray();
                if (layerLegendsArray != null && layerLegendsArray.length() > 0) {
                    for (int i = 0; i < layerLegendsArray.length(); i++) {
                        JSONObject legend = layerLegendsArray.getJSONObject(i);
                        if (legend.has("id")) {
                            legend.put("layerId", legend.optLong("id"));
                            layerNames.put(String.valueOf(legend.optLong("id")), legend.optString("name", String.valueOf(legend.optLong("id"))));
                        }
                        if (legend.has("name"))
                            legend.put("layerName", legend.optString("name"));
                        newLayerLegendsArray.put(legend);
                    }

                    JSONObject legendsJSONObj = new JSONObject();
                    legendsJSONObj.put("layers", newLayerLegendsArray);

                    resource.put("legend", legendsJSONObj);
                }
            }
        }

        return resource;
    }

    /**
     * Puts the cache info into the aggregated resource.
     *
     * @param resource
     * @param response
     */
    private void processCacheInfo(JSONObject resource, JSONObject response) {
        JSONObject resourceInfo = response.optJSONObject("resourceInfo");
        if (resourceInfo != null && resourceInfo.optJSONObject("cacheInfo") != null) {
            JSONObject cacheInfo = resourceInfo.optJSONObject("cacheInfo");
            // Need to update cache info

            JSONObject mapServiceResource = response.optJSONObject("contents");
            if (mapServiceResource != null) {
                JSONObject tileInfo = mapServiceResource.optJSONObject("tileInfo");
                if (tileInfo != null) {
                    String tileImageExtension = tileInfo.optString("format");
                    if (tileImageExtension != null) {
                        // Only a full, case-insensitive "jpeg" becomes "jpg" and "mixed" stays
                        // "mixed". Any other format, such as "PNG32" or an empty string, becomes
                        // "png".
                        tileImageExtension = tileImageExtension.matches("(?i)jpeg") ? "jpg" : tileImageExtension.matches("(?i)mixed") ? "mixed" : "png";
                    }

                    cacheInfo.put("tileImageExtension", tileImageExtension);

                }
            }

            resource.put("cacheInfo", cacheInfo);
        }
        // Cache Only service
        else {
            // Remember, this jObj is the revised mapService response.
            JSONObject mapJsonObj = resource.optJSONObject("mapService");
            if (mapJsonObj != null) {
                // Without cacheInfo in resourceInfo the service is treated as cache-only, and V1
                // cache info is derived from the V2 mapService JSON.
                JSONObject cacheInfo = getV2CacheInfo(mapJsonObj);
                resource.put("cacheInfo", cacheInfo);
            }
        }
    }

    /**
     * Gets the response from a V2 cache bundle.
     *
     * @param agsResponse
     *            - resonse from handling this request
     */
    private static JSONObject getV2JSONResponse(AGSResponse agsResponse) {
        JSONObject jObj = null;
        if (agsResponse != null) {
            jObj = agsResponse.toResponseJson();
            if (jObj != null) {
                if (jObj.has("name"))
                    jObj.put("mapName", jObj.optString("name"));

                // Setting singleFusedMapCache lets isMapCached report true when the config also
                // says isCached.
                jObj.put("singleFusedMapCache", true);
                jObj.put("type", "MapServer");
                jObj.remove("exportTileCapabilities");

                updateV2TileInfo(jObj);
            }
        }
        return jObj;
    }

    /**
     * Gets the map scale from lod from a map service
     *
     * @param mapJsonObj
     *            - mapservice json
     * @param lod
     *            - lod for which we want to get the map scale
     *
     * @return map scale
     */
    private static double getScaleFromLod(JSONObject mapJsonObj, int lod) {

        // lod is a position in the lods array. The result is 0.0 when there is no tileInfo, no
        // lods or no entry at that position. It is NaN when the entry has no scale.
        if (mapJsonObj != null && lod >= 0) {
            JSONObject tileInfoObj = mapJsonObj.optJSONObject("tileInfo");
            if (tileInfoObj != null) {
                JSONArray lodArray = tileInfoObj.optJSONArray("lods");
                if (lodArray != null && lodArray.length() > 0) {
                    JSONObject lodObj = lodArray.optJSONObject(lod);
                    if (lodObj != null)
                        return lodObj.optDouble("scale");
                }
            }
        }

        return 0.0;
    }

    /**
     * Generates V1 cachinfo from V2 mapservice json
     *
     * @param mapJsonObj
     *            - V2 mapservice json
     *
     * @return JSONObeject cache info json
     */
    private static JSONObject getV2CacheInfo(JSONObject mapJsonObj) {
        JSONObject cacheInfo = new JSONObject();

        if (mapJsonObj != null) {
            // When the mapService has no storageInfo, a null is put, and org.json removes the key
            // in that case.
            cacheInfo.put("storageInfo", mapJsonObj.optJSONObject("storageInfo"));
            JSONObject jsonObj = mapJsonObj.optJSONObject("tileImageInfo");
            // The V2 format is copied unchanged, so it is not mapped to jpg/png/mixed the way
            // processCacheInfo does it.
            if (jsonObj != null)
                cacheInfo.put("tileImageExtension", jsonObj.optString("format"));
            // compactV2 is set to true only here, for cache-only services. isCompactV2 reads this
            // flag.
            cacheInfo.put("compactV2", true);
        }
        return cacheInfo;
    }

    /**
     * Updates the mapservice json tile info with the format from the tileImageInfo object. Also adds other properties to the tileInfo object so that
     * other operations like export tiles can use it
     *
     * @param mapJsonObj
     */
    private static void updateV2TileInfo(JSONObject mapJsonObj) {
        if (mapJsonObj == null)
            return;

        JSONObject tileInfoObj = mapJsonObj.optJSONObject("tileInfo");
        if (tileInfoObj != null) {
            JSONObject tileImageInfoObj = mapJsonObj.optJSONObject("tileImageInfo");
            if (tileImageInfoObj != null) {
                // Copies image and storage settings into tileInfo so that operations such as
                // export tiles find them there. Missing ints default to 0.
                tileInfoObj.put("format", tileImageInfoObj.optString("format"));
                tileInfoObj.put("compressionQuality", tileImageInfoObj.optInt("compressionQuality"));
                tileInfoObj.put("bandCount", tileImageInfoObj.optInt("bandCount"));
                tileInfoObj.put("lercError", tileImageInfoObj.optInt("lercError"));
            }

            JSONObject storageInfoObj = mapJsonObj.optJSONObject("storageInfo");
            if (storageInfoObj != null) {
                tileInfoObj.put("storageFormat", storageInfoObj.optString("storageFormat"));
                tileInfoObj.put("packetSize", storageInfoObj.optInt("packetSize"));
            }
        }
    }

    /**
     * Gets the item info for a map service
     *
     * @return Item info
     */
    public JSONObject getItemInfo() {
        JSONObject aggregatedResource = getAggregatedResource();

        return aggregatedResource.optJSONObject("itemInfo");
    }

    /**
     * @return'mapserver:{serviceName} cache key
     */
    private String mapServiceCacheKey() {
        return "mapserver:" + serviceName;
    }

    /**
     * Retrieve the non aggregated mapserver json
     *
     * @param agsResponse
     *            - response from handling this request
     *
     * @return - JSONObject that is the mapserver json
     */
    public JSONObject getNonCachedMapServerJSON(AGSResponse agsResponse) {
        JSONObject resource = null;

        // Get the response and check for error.

        JSONObject response = agsResponse.toResponseJson();

        // An error response is returned as it is, without being aggregated.
        if (response == null)
            return null;

        if (response.has("error"))
            return response;

        // Building the service config here loads the aggregated resource for this service.
        // itemInfo is passed as null.
        resource = toAggregatedResource(agsResponse, getServiceConfig(), null);

        return resource.optJSONObject("mapService");
    }

    /**
     * Returns the map server json from cache/data store
     *
     * @param cacheDir
     *            - physical cache path
     * @return mapserver json
     */
    public byte[] getMapServerJSONFromCache(String cacheDir) throws Exception {
        String physicalCacheDir = cacheDir;

        if (physicalCacheDir != null) {
            // Note that cacheDir at the service level has all _ only, instead of /
            // We need to modify serviceName to be that exact way as well.

            StringBuilder physicalCacheDirBuilder = new StringBuilder(physicalCacheDir);
            // A service name's '/' becomes '_'. Example: cacheDir "/arcgiscache" and service
            // "Folder/Roads" gives "/arcgiscache/Folder_Roads".
            physicalCacheDirBuilder.append("/").append(serviceName.replaceAll("/", "_"));
            physicalCacheDir = physicalCacheDirBuilder.toString();

            File mapServerJson = new File(physicalCacheDir + "/mapserver.json");

            // mapserver.json is preferred. root.json is used only when mapserver.json is absent,
            // and an exception is thrown when both are missing.
            if (!mapServerJson.exists()) {
                // Try root.json
                mapServerJson = new File(physicalCacheDir + "/root.json");
                if (!mapServerJson.exists())
                    throw new Exception("'mapserver.json' or 'root.json' file is not present in the cache folder for tile only service");
            }

            return IOUtil.readFromFile(mapServerJson);
        }

        // A null cacheDir yields null instead of an exception.
        return null;
    }

    /**
     * @param serviceConfig
     * @return true if the capabilities of the given configuration include tilesonly.
     */
    private boolean isTilesOnlyService(JSONObject serviceConfig) {
        if (serviceConfig != null) {
            String capabilities = serviceConfig.optString("capabilities", "");
            if (!ClientUtil.isEmptyString(capabilities)) {
                capabilities = StringUtil.normalize(capabilities, StringUtil.LOWER);
                // Substring match on the lower-cased capabilities, e.g. "Map,TilesOnly" is
                // tiles-only.
                if (capabilities.contains("tilesonly")) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * @return true if the non cached service configuration is set to dynamic maps only.
     */
    public boolean isDynamicMapsOnlyService() {
        JSONObject serviceConfig = getNonCachedServiceConfig();
        if (serviceConfig != null)
            return serviceConfig.optBoolean("dynamicMapsOnly", false);

        return false;
    }

    /**
     * @return true if the non cached service configuration has caching disabled.
     */
    public boolean isCachingDisabled() {
        JSONObject serviceConfig = getNonCachedServiceConfig();
        if (serviceConfig != null)
            return serviceConfig.optBoolean("disableCaching", false);

        return false;
    }

    /**
     * @return the service configuration fetched from the connector, kept per instance.
     */
    protected JSONObject getNonCachedServiceConfig() {
        if (_serviceConfig != null)
            return _serviceConfig;

        // This config comes directly from the connector, not from the aggregated resource, so it
        // lacks the added Tilemap capability. It is kept per instance after the first fetch.
        _serviceConfig = AGSConnectorFactory.getConnector().getServiceConfig(serviceName, SERVICE_TYPE, null);

        return _serviceConfig;
    }

    /**
     * @return whether the service is configured for resampling.
     */
    public boolean shouldResample() {
        JSONObject serviceConfig = getServiceConfig();
        if (serviceConfig != null)
            return serviceConfig.optBoolean("resampling", false);
        return false;
    }

    /**
     * @see com.esri.arcgis.rest.server.ServiceClient#getPortalItemId()
     */
    @Override
    public String getPortalItemId() {
        // Attempt to get portal item from aggregated resource
        JSONObject mapService = getAggregatedResource().optJSONObject("mapService");
        // Lookup order: serviceItemId on mapService, then portalProperties in the config, then the
        // Admin API.
        if (mapService != null && mapService.has("serviceItemId")) {
            return mapService.optString("serviceItemId");
        }

        // Attempt to get portal item from aggregated resource's config object
        JSONObject serviceConfig = getAggregatedResource().optJSONObject("config");
        String portalItemId = getPortalItemIdFromServiceConfig(serviceConfig);
        if (ClientUtil.isEmptyString(portalItemId)) {
            portalItemId = getPortalServiceItemIdFromAdmin();
        }
        return portalItemId;
    }

    /**
     * Attempt to get portal item from service configuration
     *
     * @param serviceConfig
     * @return
     */
    private static String getPortalItemIdFromServiceConfig(JSONObject serviceConfig) {
        if (serviceConfig != null) {
            if (serviceConfig.has("portalProperties")) {
                JSONObject propJson = serviceConfig.optJSONObject("portalProperties");
                if (propJson != null) {
                    if (propJson.has("portalItems")) {
                        JSONObject portalItemsJson = propJson.optJSONObject("portalItems");
                        if (portalItemsJson != null) {
                            if (portalItemsJson.has("itemID")) {
                                return portalItemsJson.optString("itemID");
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Attempt to get the portal item from the Admin API
     *
     * @return
     */
    private String getPortalServiceItemIdFromAdmin() {
        final String[] folderService = ClientUtil.splitServiceName(serviceName);
        // The cache key is built from the folder and service parts, joined with "_" and ending in
        // "_MapServer".
        String cacheKey = folderService[0] + "_" + folderService[1] + "_" + GISServiceTypes.MapServer.name();
        return ClientUtil.passThruCache(cacheKey, new Callable<String>() {
            @Override
            public String call() throws Exception {
                String serviceItemId = null;
                try {
                    String serviceCacheKey = ServiceNameBuilder.buildFQServiceNameKey(folderService[0], folderService[1], GISServiceTypes.MapServer.name());
                    Service service = ClientUtil.passThruCache(serviceCacheKey, new Callable<Service>() {

                        @Override
                        public Service call() throws Exception {
                            AdminClient adminClient = new AdminClient();
                            return adminClient.getService(folderService[0], folderService[1], GISServiceTypes.MapServer.name());
                        }
                    });

                    if (service != null) {
                        serviceItemId = service.getPortalItemId();
                        if (ClientUtil.isEmptyString(serviceItemId)) {
                            PortalProperties prop = service.getPortalProperties();
                            JSONArray jsonArray = RUtil.convertArcgisJSONArrayToOrgJSONArray(prop.optJSONArray("portalItems"));
                            if (jsonArray != null && jsonArray.length() > 0) {
                                // No break: when several portal items have type MapServer, the
                                // last one wins.
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObj = jsonArray.getJSONObject(i);
                                    if (jsonObj != null && jsonObj.has("type")) {
                                        String type = jsonObj.optString("type");
                                        if (type != null && type.equalsIgnoreCase(GISServiceTypes.MapServer.name())) {
                                            serviceItemId = jsonObj.optString("itemID");
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure here is logged at FINEST and yields a null item id.
                    ClientUtil.logger().log(Level.FINEST, "Unable to service portalServiceItemId");
                }
                return serviceItemId;
            }
        });
    }

    /**
     * Returns the map cache spatial reference type from the service info
     *
     * @return
     */
    public String getCacheSpatialReferenceType() {
        JSONObject jsonObj = getAggregatedResource();
        JSONObject cacheInfo = jsonObj.optJSONObject("cacheInfo");
        if (cacheInfo != null)
            return cacheInfo.optString("spatialReferenceType");

        return null;
    }

    /**
     * @return true if tiles only.
     */
    public boolean isTilesOnlyService() {
        JSONObject serviceConfig = getServiceConfig();
        if (serviceConfig != null) {
            String capabilities = serviceConfig.optString("capabilities", "");
            if (!ClientUtil.isEmptyString(capabilities)) {
                capabilities = StringUtil.normalize(capabilities, StringUtil.LOWER);
                if (capabilities.contains("tilesonly")) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * @return true if arcobjects11 service or dmaps.
     */
    public boolean isArcObjects11Service() {
        JSONObject serviceConfig = getAggregatedResource().optJSONObject("config");
        if (serviceConfig != null) {
            if (serviceConfig.has("provider")) {
                String provider = serviceConfig.optString("provider");
                if (provider != null) {
                    // The provider is compared ignoring case, so "dmaps" and "DMaps" both count.
                    if (provider.equalsIgnoreCase("ArcObjects11") || provider.equalsIgnoreCase("DMaps"))
                        return true;
                }
            }
        }

        return false;
    }

    /**
     * Checks if service has geometry type as multipatch
     *
     * @param layerId
     *            layerId
     * @return true if multi patch else false
     */
    public boolean hasMultiPatchGeometryLayer(long layerId) {
        JSONObject layer = getLayer(layerId);
        if (layer != null) {
            if (layer.has("geometryType")) {
                String geometryType = layer.optString("geometryType");
                if (geometryType != null) {
                    // Only geometryType esriGeometryMultiPatch counts, ignoring case. getLayer
                    // also adds the portal item id to the layer as a side effect.
                    if (geometryType.equalsIgnoreCase("esriGeometryMultiPatch"))
                        return true;
                }
            }
        }

        return false;
    }

    /**
     * Gets the service processing information from the cache.
     *
     * @return processing information map
     */
    public HashMap<String, String> getProcessingInformation() {
        HashMap<String, String> serviceProcessingInformation = new HashMap<String, String>();

        // The whole map is computed once per cache key. Example key:
        // "Folder/RoadsMapServer:MapServiceTileProcessingInformation".
        serviceProcessingInformation = ClientUtil.passThruCache(serviceName + SERVICE_TYPE + ":MapServiceTileProcessingInformation",
                new Callable<HashMap<String, String>>() {

                    @Override
                    public HashMap<String, String> call() throws Exception {

                        HashMap<String, String> serviceProcessingInformation = new HashMap<String, String>();

                        serviceProcessingInformation.put("mapName", mapServiceResource().optString("mapName"));
                        serviceProcessingInformation.put("compactV2", String.valueOf(isCompactV2()));
                        serviceProcessingInformation.put("tileImageExtension", getTileImageExtension());

                        HashMap<String, String> storeInfoMap = getCacheStoreInfo(getServiceConfig());

                        // Without a physical cache directory, call fails with an exception and no
                        // map is produced.
                        if (ClientUtil.isEmptyString(storeInfoMap.get("physicalCacheDir"))) {
                            ClientUtil.logger().log(Level.WARNING, "Unable to determine cache path");
                            throw new Exception();
                        }

                        serviceProcessingInformation.put("physicalCacheDir", storeInfoMap.get("physicalCacheDir"));
                        serviceProcessingInformation.put("isDatastore", storeInfoMap.get("isDatastore"));
                        serviceProcessingInformation.put("objectStore", storeInfoMap.get("objectStore"));
                        // dataStoreCacheDir always holds the same value as physicalCacheDir.
                        serviceProcessingInformation.put("dataStoreCacheDir", storeInfoMap.get("physicalCacheDir"));
                        serviceProcessingInformation.put("connectionString", storeInfoMap.get("connectionString"));
                        serviceProcessingInformation.put("mediaStorageType", storeInfoMap.get("mediaStorageType"));

                        serviceProcessingInformation.put("cacheFormat", getCacheStorageFormat());
                        serviceProcessingInformation.put("serviceMaxAge", getServiceMaxAge());
                        // isMixedCache is true only when the tile extension is "mixed", ignoring
                        // case.
                        serviceProcessingInformation.put("isMixedCache", String.valueOf(getTileImageExtension().matches("(?i)mixed")));
                        serviceProcessingInformation.put("isClientCachingAllowed", String.valueOf(isClientCachingAllowed()));
                        return serviceProcessingInformation;
                    }
                });

        return serviceProcessingInformation;
    }

    /**
     * Add the key and jsonObject to aggragateresource cache
     *
     * @param key
     *            - key to be used
     * @param jsonObject
     *            - object to be cached
     */
    @Override
    public void cacheToAggregatedResource(String key, JSONObject jsonObject) {
        ClientUtil.logger().log(Level.FINE, "Adding '" + key + "' to the aggregated resource cache");
        // Requires getAggregatedResource to have run on this instance, because the field is not
        // loaded here.
        _aggregatedResource.put(key, jsonObject);
    }

    /**
     * Gets the advanced symbols layers stored in the aggregated resource using the advancedSymbolslayers_layerId key
     *
     * @param layerId
     *            layerId
     * @return advance symbols layers
     */
    public JSONObject getAdvancedSymbolsLayers(long layerId) {

        // Negative layer ids yield null without touching the aggregated resource.
        if (layerId < 0)
            return null;

        // Example: layerId 7 reads the key "advancedSymbolsLayers_7".
        String advSymbolsKey = "advancedSymbolsLayers_" + String.valueOf(layerId);

        return getAggregatedResource().optJSONObject(advSymbolsKey);
    }
}
