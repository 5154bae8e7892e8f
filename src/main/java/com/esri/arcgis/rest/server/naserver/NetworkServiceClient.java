package com.esri.arcgis.rest.server.naserver;

import com.esri.arcgis.rest.server.AGSRequest;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.ServiceClient;
import com.esri.arcgis.rest.server.util.ClientUtil;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class represents a NA server. It will have the individual NA
 * layers' resources also
 *
 */
public class NetworkServiceClient extends ServiceClient {

    private String serviceName;
    /**
     * The NA server is addressed as the "NAServer" extension of a service of this type, so
     * requests and the cache key use "MapServer" rather than an NA type.
     */
    private static String SERVICE_TYPE = "MapServer";

    /**
     * This will hold the various resources of a service.
     * <pre>
     * {
     * "networkService": { ... },
     * "networkLayers": [ ... ],
     * "etag": "..."
     * }
     * </pre>
     */
    private JSONObject _aggregatedResource;

    public NetworkServiceClient(String serviceName) {
        if (serviceName == null) {
            throw new NullPointerException("serviceName");
        }
        this.serviceName = serviceName;
    }

    /**
     * Returns the Network service config as a JSONObject.
     *
     */
    public JSONObject networkServiceResource() {
        return getAggregatedResource().optJSONObject("networkService");
    }

    /**
     * Returns the Network layers config as a JSONArray.
     */
    public JSONArray networkLayersResource() {
        return getAggregatedResource().optJSONArray("networkLayers");
    }

    /**
     * Returns the network layer whose name matches the given name, ignoring case, or null.
     */
    public JSONObject getNetworkLayer(String layerName) {
        JSONArray networkLayers = networkLayersResource();
        if (!ClientUtil.isEmptyJSONArray(networkLayers)) {
            for (int i = 0; i < networkLayers.length(); i++) {
                JSONObject networkLayer = networkLayers.getJSONObject(i);
                // The whole layer name must equal layerName, ignoring case.
                // Layers without a "layerName" are compared as "".
                if (networkLayer.optString("layerName", "").equalsIgnoreCase(layerName)) {
                    return networkLayer;
                }
            }
        }
        return null;
    }

    private JSONObject getAggregatedResource() {
        // Once loaded, this instance keeps the aggregated resource and never reloads it.
        if (_aggregatedResource != null) {
            return _aggregatedResource;
        }
        // Instances built for the same service name use the same cache key.
        String cacheKey = networkServiceCacheKey();
        _aggregatedResource = ClientUtil.passThruCache(cacheKey, new Callable<JSONObject>() {
            @Override
            public JSONObject call() throws Exception {
                AGSRequest agsRequest = new AGSRequest.Builder()
                        .capabilities("")
                        .extensionName(getExtensionType())
                        .orginalRequestCfgName(serviceName)
                        .orginalRequestCfgType(SERVICE_TYPE)
                        .build();
                AGSResponse agsResponse = agsRequest.handleRequest(serviceName, SERVICE_TYPE);
                return toAggregatedResource(agsResponse);
            }
        });
        return _aggregatedResource;
    }

    /**
     * This method converts the agsResponse to a JSONObject which is the aggregated resource.
     * The structure of the aggregated resource is described above.
     *
     */
    private static JSONObject toAggregatedResource(AGSResponse agsResponse) {
        JSONObject response = agsResponse.toResponseJson();
        JSONObject resource = new JSONObject();
        resource.put("networkService", response.optJSONObject("contents"));
        JSONArray resources = response.optJSONArray("resources");
        // With no "resources" array nothing is added under "networkLayers", so
        // networkLayersResource() returns null.
        int numResources = resources == null ? 0 : resources.length();
        for (int i = 0; i < numResources; i++) {
            JSONObject subResource = resources.optJSONObject(i);
            if (subResource != null) {
                String subResourceName = subResource.optString("name");
                if (ClientUtil.isEmptyString(subResourceName)) {
                    continue;
                }
                // The sub-resource name must equal "networkLayers" as a whole, ignoring case.
                if (subResourceName.matches("(?i)networkLayers")) {
                    JSONObject contents = subResource.optJSONObject("contents");
                    if (contents != null) {
                        JSONArray networkLayers = contents.optJSONArray("networkLayers");
                        if (networkLayers != null) {
                            resource.put("networkLayers", ClientUtil.toCollectionContentArray(contents.optJSONArray("networkLayers")));
                        }
                    }
                }
            }
        }
        String etag = agsResponse.getETag();
        // org.json drops the key when the value is null, so a response without an ETag makes
        // getServiceETag() return null.
        resource.put("etag", etag);
        return resource;
    }

    public String getServiceETag() {
        return getAggregatedResource().optString("etag", null);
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
        return "NAServer";
    }

    @Override
    public String getCapabilities() {
        return "";
    }

    /**
     * Returns the string used for caching the service.
     */
    private String networkServiceCacheKey() {
        // For example, service "Routing" gives the key "naserver:Routing".
        return "naserver" + ":" + serviceName;
    }
}
