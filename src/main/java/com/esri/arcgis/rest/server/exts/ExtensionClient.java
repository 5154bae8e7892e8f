package com.esri.arcgis.rest.server.exts;

import com.esri.arcgis.discovery.security.manager.StreamManager;
import com.esri.arcgis.rest.server.AGSConnectorFactory;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.AGSSchemaRequest;
import com.esri.arcgis.rest.server.AGSSchemaResponse;
import com.esri.arcgis.rest.server.ServiceClient;
import com.esri.arcgis.rest.server.ags.AGSInput;
import com.esri.arcgis.rest.server.util.ClientUtil;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.UUID;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Implementation of ArcGIS ServiceClient abstraction for server object
 * extension services.
 */
public class ExtensionClient extends ServiceClient
{
    private String serviceName;
    private String serviceType;
    private String extensionName;
    /**
     * Filled on first use and then returned without consulting the shared cache again for this
     * instance.
     */
    private JSONObject _aggregatedExtension;  // cached
    /**
     * Static, so all ExtensionClient instances share one stream manager.
     */
    private static StreamManager streamManager = new StreamManager();
     
    /**
     * Creates a new ExtensionClient
     * @param serviceName Name of the service
     * @param serviceType Service's type
     * @param extensionName name of server object extension
     */
    public ExtensionClient(String serviceName, String serviceType, String extensionName)   
    {
        if (serviceName == null || serviceType == null)
            throw new NullPointerException("serviceName|serviceType cannot be null.");
        this.serviceName = serviceName;
        this.serviceType = serviceType;
        this.extensionName = extensionName;
    }
   
    
    private JSONObject getAggregatedExtension()
    {
        if (_aggregatedExtension != null)
            return _aggregatedExtension;
  
        // A null extensionName is concatenated as "null". For example,
        // "extensions:Roads:MapServer:NAServer".
        String cacheKey = extensionCacheKey();        
        _aggregatedExtension = ClientUtil.passThruCache(cacheKey, new Callable<JSONObject>() {
            @Override
            public JSONObject call() throws Exception
            {            
                // Config and schema are fetched in one callable, so they are cached together under
                // a single key.
                JSONObject serviceConfig = AGSConnectorFactory.getConnector().getServiceConfig(serviceName, serviceType, extensionName);
                
                AGSSchemaRequest schemaRequest = AGSSchemaRequest.newInstance(extensionName, serviceName, serviceType);
                AGSSchemaResponse schemaResponse = AGSConnectorFactory.getConnector().getService(serviceName, serviceType).getSchema(schemaRequest);                
                JSONObject aggregatedExtension = new JSONObject();
                aggregatedExtension.put("schema", schemaResponse.toResponseJson());
                aggregatedExtension.put("config", serviceConfig);
                return aggregatedExtension;
            }
        });
        return _aggregatedExtension;
    }
    
    public JSONObject getSchema()
    {
        // optJSONObject yields null when the key is absent or not an object, so callers must
        // handle null.
        return getAggregatedExtension().optJSONObject("schema");
    }
    
    public JSONObject getConfig()
    {
        return getAggregatedExtension().optJSONObject("config");
    }
    
    /**
     * Returns service's name
     * @return Service's name
     */
    @Override
    public String getServiceName()
    {
        return serviceName;
    }

    /**
     * Returns service type
     * @return Service's type
     */
    @Override
    public String getServiceType()
    {
        return serviceType;
    }
    
    /**
     * get extension name
     * 
     * @return extension name
     */
    @Override
    public String getExtensionType()
    {
        return extensionName;
    }

    /**
     * Capabilities for this extension type of service.
     * 
     * @return String representing capabilities
     */
    @Override
    public String getCapabilities()
    {
        JSONObject config = getConfig();
        // A missing config or a missing "capabilities" entry both give an empty string.
        return config != null ? config.optString("capabilities", "") : "";
    }
    
    
    /**
     * Returns an ArcGIS Server cache key to store a service
     *
     * @return service's cache key
     */
    private String extensionCacheKey()
    {
        return "extensions:" + serviceName + ":" + serviceType + ":" + extensionName;
    }
        
    /**
     * Handles a request, taking part in streamed request/response exchanges:
     * a stream response is read from the request and null is returned; a
     * stream request gets a request id, and null is returned if a merge was
     * in progress for it.
     */
    public AGSResponse handleRequest(HttpServletRequest request, HttpServletResponse response, String resourceName, String operationName, JSONObject params, AGSInput input) throws Exception {
        // Requests carrying a stream response are consumed by the stream manager and never reach
        // the service handler.
        String streamRequestID = streamManager.isStreamResponse(request);
        if (streamRequestID != null) {
            streamManager.readFromRequest(streamRequestID, request);
            return null;
        } else {
            boolean isStreamRequest = streamManager.isStreamRequest(request);
            String uuid = null;
            if(isStreamRequest) {
                // A fresh random id per stream request. The same id goes on the input and to
                // writeToResponse, linking the two.
                uuid = UUID.randomUUID().toString();
                input.setRequestId(uuid);
                String reqUrl = request.getRequestURL().toString();
                // The query string is appended only when present, so no trailing "?" is added.
                if (request.getQueryString() != null)
                    reqUrl += "?" + request.getQueryString();
                input.setOriginalRequestUrl(reqUrl);
                // This runs before the service handles the request.
                streamManager.writeToResponse(uuid, response);
            }
            AGSResponse agsResponse = super.handleRequest(resourceName, operationName, params, input);
            if(isStreamRequest) {
                // uuid is non-null here because isStreamRequest is true. When a merge is reported
                // in progress, the computed agsResponse is discarded and null is returned.
                if (streamManager.awaitIfMergeInProgress(uuid, 0L, null))
                    return null;
            }
            return agsResponse;
        }
    }
}
