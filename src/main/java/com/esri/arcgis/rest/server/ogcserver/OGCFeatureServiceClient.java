/*
 * Wraps an OGC feature service that is reached as the OGCFeatureServer extension of a MapServer
 * service. ogcHandleRequest composes a cache key from the service, resource, operation, params and
 * output format. It hands that key to ClientUtil.passThruCache together with a Callable that runs
 * the inherited handleRequest.
 */
package com.esri.arcgis.rest.server.ogcserver;

import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.ServiceClient;
import com.esri.arcgis.rest.server.ags.AGSInput;
import com.esri.arcgis.rest.server.util.ClientUtil;

import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * This is a client class representing OGCFeatureService endpoint.
 *
 */
public class OGCFeatureServiceClient extends ServiceClient {

    private String serviceName;
    private static String SERVICE_TYPE = "MapServer";
    private static String EXTENSION_NAME = "OGCFeatureServer";

    @Override
    public String getExtensionType() {
        return EXTENSION_NAME;
    }

    /**
     * A null name is rejected at once with an exception naming the parameter, so getServiceName
     * never returns null.
     */
    public OGCFeatureServiceClient(String serviceName) {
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
        return "";
    }

    /**
     * Handles requests to the OGC service. Failed requests yield null.
     */
    public AGSResponse ogcHandleRequest(final String serviceName, final String resourceName, final String operationName, final JSONObject params, final AGSInput input) {
        // The key uses the serviceName argument, not the field, and includes params and the
        // input's output format.
        String cacheKey = "OGCFeatureServer:"+serviceName+":"+resourceName+":"+operationName+":"+params+":"+input.getOutputFormat();
        return ClientUtil.passThruCache(cacheKey, new Callable<AGSResponse>(){
            @Override
            public AGSResponse call()
            {
                try {
                    // The serviceName argument goes only into the cache key; the request itself
                    // gets the resource, operation, params and input.
                    return handleRequest(resourceName, operationName, params, input);
                }catch(Exception e) {
                    // Every exception, checked or not, is turned into null here, so callers must
                    // test the result.
                    return null;
                }
            }
        });
    }


}
