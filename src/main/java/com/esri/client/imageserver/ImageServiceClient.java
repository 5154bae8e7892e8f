package com.esri.client.imageserver;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.AGSConnectorFactory;
import com.esri.client.AGSRequest;
import com.esri.client.AGSResponse;
import com.esri.client.ServiceClient;
import com.esri.client.util.ClientUtil;

import java.util.concurrent.Callable;

/**
 * Provides support for creating an image service client instance, which is used to access properties of an ArcGIS Server image service.
 */
public class ImageServiceClient extends ServiceClient {

    private static String SERVICE_TYPE = "ImageServer";
    private String serviceName;
    private JSONObject _aggregatedResource;

    /**
     * Constructs an instance of an image service client.
     *
     * @param serviceName the name of a valid image service.
     * @throws NullPointerException if the argument is null.
     */
    public ImageServiceClient(String serviceName) {
        // serviceName is part of the cache key and of every server request, so null is rejected
        // here rather than on first access.
        if (serviceName == null) {
            throw new NullPointerException("serviceName");
        }
        this.serviceName = serviceName;
    }

    /**
     * Returns the capabilities of the image service.
     *
     * @return service capabilities.
     */
    @Override
    public String getCapabilities() {
        JSONObject config = getAggregatedResource().optJSONObject("config");
        // An absent capabilities value yields an empty string, not null.
        return config.optString("capabilities", "");
    }

    @Override
    public String getServiceName() {
        return serviceName;
    }

    @Override
    public String getServiceType() {
        return ImageServiceClient.SERVICE_TYPE;
    }

    /**
     * Returns the JSON representation of this image service.
     *
     * @return JSON representation of this image service
     */
    public JSONObject imageServiceResource() {
        return getAggregatedResource().optJSONObject("imageService");
    }

    /**
     * Returns the JSON representation of RasterAttributeTable published with raster layer(s) of the image service.
     *
     * @return JSON representation of this raster attribute table.
     */
    public JSONObject rasterAttributeTable() {
        return getAggregatedResource().optJSONObject("rasterAttributeTable");
    }

    public String getServiceETag() {
        // Returns null rather than an empty string when the response carried no ETag.
        return getAggregatedResource().optString("etag", null);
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
        return cacheInfo != null ? cacheInfo.optJSONObject("storageInfo") : null;
    }

    public double getWMTSScaleFactor() {
        JSONObject cacheInfo = getAggregatedResource().optJSONObject("cacheInfo");
        // 0 means there is no cache info; callers cannot tell it apart from an explicit zero
        // factor.
        return cacheInfo != null ? cacheInfo.optDouble("wmtsScaleFactor") : 0;
    }

    public String getTileImageExtension() {
        JSONObject cacheInfo = getAggregatedResource().optJSONObject("cacheInfo");
        return cacheInfo != null ? cacheInfo.optString("tileImageExtension") : null;
    }

    @Override
    protected JSONObject getServiceConfig() {
        return getAggregatedResource().optJSONObject("config");
    }

    /**
     * Returns the full extent of this image service.
     *
     * @return the full extent JSON representation of this rest service.
     */
    public JSONObject getGeogFullExtent() {
        return getAggregatedResource().optJSONObject("geogFullExtent");
    }

    /**
     * Returns the initial extent of the image service.
     *
     * @return JSON representation of this image service initial extent.
     */
    public JSONObject getGeogInitialExtent() {
        return getAggregatedResource().optJSONObject("geogInitialExtent");
    }

    /**
     * Returns the spatial reference domain of the image service.
     *
     * @return JSON representation of the spatial reference domains.
     */
    public JSONObject getSpatialReferenceDomain() {
        return getAggregatedResource().optJSONObject("spatialReferenceDomain");
    }

    /**
     * Cached only when the config flag and the service's singleFusedMapCache are both true; an
     * absent flag counts as false.
     */
    public boolean isCached() {
        return (getServiceConfig().optBoolean("isCached", false) && imageServiceResource().optBoolean("singleFusedMapCache", false)) ? true : false;
    }

    public boolean isCacheOnDemand() {
        return getServiceConfig().optBoolean("cacheOnDemand", false);
    }

    public boolean isClientCachingAllowed() {
        return getServiceConfig().optBoolean("clientCachingAllowed", false);
    }

    public String getPhysicalCacheDir() {
        return getServiceConfig().optString("cacheDir");
    }

    /**
     * Built once per instance; later calls return the same object, so every getter sees the same
     * data. A null result is not kept, so the next call fetches again.
     */
    private JSONObject getAggregatedResource() {
        if (this._aggregatedResource != null) {
            return this._aggregatedResource;
        }
        // The key carries a type prefix, e.g. "imageserver:Elevation", so a map service with the
        // same name gets its own entry.
        String cacheKey = imageServiceCacheKey();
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
                return ImageServiceClient.toAggregatedResource(agsResponse, serviceConfig, itemInfo);
            }
        });

        return this._aggregatedResource;
    }

    /**
     * The keys written here are the ones the getters read. cacheInfo and the extents are present
     * only when the response has resourceInfo; otherwise those getters return null.
     */
    private static JSONObject toAggregatedResource(AGSResponse agsResponse, JSONObject serviceConfig,
            JSONObject itemInfo) {
        JSONObject response = agsResponse.toResponseJson();

        JSONObject resource = new JSONObject();
        // image service
        final JSONObject serviceInfo = response.optJSONObject("contents");
        if (serviceInfo != null) {
            // copy the extent's spatial reference to the service itself
            final JSONObject extent = (JSONObject) serviceInfo.opt("extent");
            if (extent != null) {
                final JSONObject spatialReference = (JSONObject) extent.opt("spatialReference");
                serviceInfo.put("spatialReference", spatialReference);
            }
        }

        resource.put("imageService", serviceInfo);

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
                if (subResourceName.matches("(?i)rasterAttributeTable")) {
                    resource.put("rasterAttributeTable", subResource.optJSONObject("contents"));
                }

            }
        }

        String etag = agsResponse.getETag();
        resource.put("etag", etag);

        // put in the service config
        resource.put("config", serviceConfig);

        resource.put("itemInfo", itemInfo);
        // add this imageServer's cache and extent information
        JSONObject resourceInfo = response.optJSONObject("resourceInfo");
        if (resourceInfo != null) {
            // need to correctly set if the tiles used for this map are JPG's or PNG's
            JSONObject cacheInfo = resourceInfo.optJSONObject("cacheInfo");

            JSONObject serviceResource = response.optJSONObject("contents");
            if (serviceResource != null) {
                JSONObject tileInfo = serviceResource.optJSONObject("tileInfo");
                if (tileInfo != null && cacheInfo != null) {
                    // "JPEG" becomes "jpg" and "Mixed" becomes "mixed"; any other format, such as
                    // "PNG32", becomes "png".
                    String tileImageExtension = tileInfo.optString("format");
                    if (tileImageExtension != null) {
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

    /**
     * Determines whether the server supports a particular extension.
     *
     * @param extensionType one of the supported capabilities listed in the allExtensions.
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
                // The whole entry must match extensionType, ignoring case; the first match ends
                // the search.
                if (type.matches("(?i)" + extensionType)) {
                    return true;
                }
            }
        }
        return false;
    }

    public JSONObject getItemInfo() {
        return getAggregatedResource().optJSONObject("itemInfo");
    }

    private String imageServiceCacheKey() {
        return "imageserver:" + serviceName;
    }

    public String getCacheSpatialReferenceType() {
        JSONObject cacheInfo = getAggregatedResource().optJSONObject("cacheInfo");
        return (cacheInfo != null) ? cacheInfo.optString("spatialReferenceType") : null;
    }

}
