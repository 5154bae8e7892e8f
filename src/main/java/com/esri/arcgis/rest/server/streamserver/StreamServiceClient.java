/*
 * Builds the JSON resource that describes a stream service to clients, including where and how to
 * connect over WebSockets. Each call to streamServiceResource or getCapabilities fetches the
 * service config through the connector and keeps only selected keys. It then flattens the first
 * layer together with the other properties and adds a version, lowercased capabilities and a
 * streamUrls block. Building that block computes an access token from site security, using the
 * request and response given at construction, before it resolves WebSocket URLs from site
 * settings. Nothing is cached, so authentication and URL discovery rerun on every call.
 */
package com.esri.arcgis.rest.server.streamserver;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.security.AuthenticationMode;
import com.esri.arcgis.discovery.admin.security.Resource;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.admin.security.SiteSecurityManager;
import com.esri.arcgis.discovery.admin.security.SpecialRoles;
import com.esri.arcgis.discovery.admin.security.TokenManager;
import com.esri.arcgis.discovery.admin.security.TokenParams;
import com.esri.arcgis.discovery.security.manager.WebSecurityManager;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.StringUtil;
import com.esri.arcgis.rest.server.AGSConnector;
import com.esri.arcgis.rest.server.AGSConnectorFactory;
import com.esri.arcgis.rest.server.ServiceClient;
import com.esri.arcgis.rest.server.util.ClientUtil;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StreamServiceClient extends ServiceClient {
    
    private String  serviceName;
    private String  folder;
    private String  type;
    private HttpServletRequest req;
    private HttpServletResponse resp;
    
    private static String SERVICE_TYPE = "StreamServer";
    private static String SS_APP_PATH = "/arcgis";
    private static String SS_CONTEXT_PATH = "/ws/services/";
    private static String SS_APP_CONTEXT_PATH = "/arcgis/ws/services/";
    
    public static final String SS_META_CONST_TOKEN      = "token";
    public static final String SS_META_CONST_STREAMURLS = "streamUrls";
    public static final String SS_META_CONST_WS         = "ws";
    public static final String SS_META_CONST_WSS        = "wss";
    public static final String SS_META_CONST_CAPABILITIES = "capabilities";
    public static final String SS_META_CONST_VERSION = "currentVersion";
    public static final String SS_META_CONST_TRANSPORT = "transport";
    public static final String SS_META_CONST_URLS = "urls";
    
    public static final String BROADCAST = "broadcast";
    public static final String SUBSCRIBE = "subscribe";

    
    /**
     * Only serviceName is checked; folder and type may be null, and req/resp are kept for
     * authentication when the resource is built.
     */
    public StreamServiceClient( String folder, String serviceName, String type, HttpServletRequest req, HttpServletResponse resp) {
        if ( serviceName == null ) throw new NullPointerException("serviceName");
        this.folder = folder;
        this.type = type;
        this.serviceName = serviceName;
        this.resp = resp;
        this.req = req;
    }
    
    /**
     *gets you the latest service Resource json  
     */
    public JSONObject streamServiceResource() {
        return getAggregatedResource();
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
        return getAggregatedResource().optString(SS_META_CONST_CAPABILITIES);
    }
    
    private JSONObject _aggregatedResource;
    
    /**
     * Builds the resource fresh each time, so even reading capabilities triggers token computation
     * and endpoint discovery.
     */
    private JSONObject getAggregatedResource() {
        AGSConnector connector = AGSConnectorFactory.getConnector();
        JSONObject serviceConfig = connector.getServiceConfigJSON(serviceName, SERVICE_TYPE);
        return toAggregatedResource(serviceConfig);
    }
    
    private JSONObject toAggregatedResource(JSONObject serviceConfig) {
        JSONObject serviceJson = new JSONObject();
        // Only these listed config keys survive; any other key in the service config is dropped.
        JSONObject resource = new JSONObject(serviceConfig, new String[] { "serviceName", "type", "clusterName", "configuredState", "capabilities", "extensions", "datasets", "properties" });

        try {
            // The first element of properties.layers becomes the base object; the remaining
            // property keys are copied onto it below, so a property key overwrites a layer key of
            // the same name.
            serviceJson = resource.getJSONObject("properties").getJSONArray("layers").getJSONObject(0); 

            JSONObject props = resource.getJSONObject("properties");
            Iterator keys = props.keys();
            
            while(keys.hasNext()) {
                String key = (String)keys.next();
                // Skipping layers keeps the layer array from being nested inside its own first
                // element.
                if (! key.equals("layers"))
                    serviceJson.put(key, props.get(key));
            }

            serviceJson.put(SS_META_CONST_VERSION, "12.0");
            JSONObject wsJSON = new JSONObject();
            // getString throws if clusterName is absent, and any exception from token computation
            // also lands here, so streamUrls and capabilities are then missing.
            serviceJson.put(SS_META_CONST_STREAMURLS, getSupportedEndpoints(serviceConfig.getString("clusterName")));
            serviceJson.put(SS_META_CONST_CAPABILITIES, StringUtil.normalize(resource.get("capabilities").toString(), StringUtil.LOWER));
            
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        return serviceJson;
    }
    
    private String streamServiceCacheKey() {
        return "streamserver:"+ serviceName;
    }
    
    /**
     * Returns null when no token is needed, meaning the resource is readable by esriEveryone
     * outside federated portal-token mode.
     */
    private String computeAccessToken() throws Exception
    {
         String token = null;
         try {
            final SiteManager siteMgr = SiteManager.getInstance();
            final SiteSecurityManager secMgr = siteMgr.getSecurityManager();
            final SecurityConfig secConfig = secMgr.getSecurityConfig();

            // check for inherited permissions
            final Resource res = new Resource(folder, serviceName, type);
            // In a federated server using portal tokens this shortcut never applies, even for
            // public services, so a token is always looked for.
            if (((secConfig.getAuthMode() != AuthenticationMode.ARCGIS_PORTAL_TOKEN) ||
            	 (!secMgr.isFederatedServer())) &&
            	 siteMgr.getPermissionManager().checkPermission(SpecialRoles.esriEveryone.toString(), res, null)) {
                return null;
            }
           
            // Authenticate the user first.
            
            WebSecurityManager wsmgr = new WebSecurityManager(req, resp);
            // Authentication or authorization failure throws and propagates to the caller through
            // the rethrow below.
            wsmgr.authenticate(new String[]{"agstoken"});
            wsmgr.authorize(res, null);
            List<String> opsAllowed = new ArrayList<>();
            // Every authorized user may subscribe; broadcast is added only for admins further
            // down.
            opsAllowed.add(SUBSCRIBE);
            
            // Federated portal mode generates no new token: it prefers the caller's token
            // parameter, then the encrypted token of the authenticated session, otherwise null,
            // and never grants broadcast.
            if ((secConfig.getAuthMode() == AuthenticationMode.ARCGIS_PORTAL_TOKEN) &&
            	(secMgr.isFederatedServer()))           
            {
            	 String t = req.getParameter("token");
            	 if ((t != null) && (!t.isEmpty()))
            		 return t;

            	 t = wsmgr.getEncryptedTokenString();
            	 if ((t != null) && (!t.isEmpty()))
            		 return t; 
            	 else
            		 return null;
            }

            if (wsmgr.isUserAdmin() || wsmgr.isSuperUser())
                opsAllowed.add(BROADCAST);

            TokenParams params = new TokenParams();
            params.setUsername(wsmgr.getUser());
            params.setClient("referer"); 
            params.setId(serviceName);
            params.setExpires("5");

            // Example: folder null, service Flights, type StreamServer, admin user gives
            // "/_Flights_StreamServer,[subscribe, broadcast]".
            params.setInfo(((folder != null && folder.equals("") == false) ? folder : "/") + "_" + serviceName + "_" + type + "," + opsAllowed.toString());
            TokenManager tokenManager = SiteManager.getInstance().getAdminTokenManager();
            token = tokenManager.generateToken(params).getTokenString(); 
        }
        catch(Exception ex) {
            ex.printStackTrace();
            // Rethrown after logging so the caller sees the original failure.
            throw ex;
        }
        
        return token;
    }
    
    /**
     * Returns a one-element array holding the transport, an optional token and the URL list; URLs
     * come from the WebSocketContextURL property, otherwise from WebSocket-capable web adaptors,
     * otherwise from cluster machines, otherwise from the local host.
     */
    private JSONArray getSupportedEndpoints(
    	String clusterName) throws Exception
    {
    	JSONArray endPoints = new JSONArray();
    	JSONObject wsJson = new JSONObject();
    	List<String> wsBaseURLs = new ArrayList<>();
    	
        final SiteManager siteMgr = SiteManager.getInstance();
        final SecurityConfig secConfig = siteMgr.getSecurityManager().getSecurityConfig();
        // The token is computed first, so an authentication failure aborts before any URL lookup.
        String  token = computeAccessToken();

        if (siteMgr.getConfigStore().getSystemProperties().has("WebSocketContextURL")) {
            String websocketCtxURL = siteMgr.getConfigStore().getSystemProperties().getString("WebSocketContextURL");

            URI uri = new URI(websocketCtxURL);
            String prot = uri.getScheme();
            String host = uri.getHost();
            int port = uri.getPort();
            String app = uri.getPath();

            if (port == -1)
                wsBaseURLs.add(prot +"://"+ host + (app.equals("") ? SS_APP_PATH : app) + SS_CONTEXT_PATH + serviceName + "/" + SERVICE_TYPE);
            else
                wsBaseURLs.add(prot +"://"+ host +":"+ port + (app.equals("") ? SS_APP_PATH : app) + SS_CONTEXT_PATH + serviceName + "/" + SERVICE_TYPE);
        }
        else {
            AGSConnector connector = AGSConnectorFactory.getConnector();
            JSONArray allWAs = connector.getAllWebAdaptors();
            
            for(int i=0; i < allWAs.length(); i++) {
                // Each adaptor entry is a JSON string, and its webAdaptorURL may hold several
                // comma-separated URLs, each becoming its own endpoint.
                JSONObject waDef = new JSONObject(allWAs.getString(i));
                if (waDef.optBoolean("supportsWebSocket") == true) {
                    if (waDef.has("webAdaptorURL")) {
                        for (String url : waDef.getString("webAdaptorURL").split(",")) {
                            wsBaseURLs.add(url + SS_CONTEXT_PATH + serviceName + "/" + SERVICE_TYPE);
                        }
                    }
                    else {
                        ClientUtil.logger().warning("Registered Web Adaptor ("+ waDef.get("id") +") for Stream Services does not have a URL property");
                    }
                }
            }
            
            // Machine URLs are used only when no web adaptor supplied one.
            if (wsBaseURLs.isEmpty()) {
                String[] machines = connector.getAllMachinesInCluster(clusterName);
                if (clusterName != null && (clusterName.equals("") == false) && machines.length != 0) {
                    for (String machine : machines) {
                        // Each machine yields a ws URL, a wss URL, both or neither, depending on
                        // which protocols the site enables.
                        if (secConfig.isHttpEnabled()) {
                            wsBaseURLs.add("ws://" + machine + ":"+ ServerMachineConfig.DEFUALT_STREAM_WS_PORT + SS_APP_CONTEXT_PATH + serviceName + "/"+SERVICE_TYPE);                                
                        }
                        if (secConfig.isSslEnabled()) {
                            wsBaseURLs.add("wss://" + machine + ":"+ ServerMachineConfig.DEFUALT_STREAM_WSS_PORT + SS_APP_CONTEXT_PATH + serviceName + "/"+SERVICE_TYPE);
                        }
                    }
                }
                else {
                    // With no cluster name or no machines, the fully qualified local host name
                    // stands in for the machines.
                    ClientUtil.logger().warning("There are no machines registered for cluster name "+ clusterName +" is empty or null.");
                    if (secConfig.isHttpEnabled()) {
                        wsBaseURLs.add("ws://" + IPUtil.getFQLocalHost() + ":"+ ServerMachineConfig.DEFUALT_STREAM_WS_PORT + SS_APP_CONTEXT_PATH + serviceName + "/"+SERVICE_TYPE);
                    }
                    if (secConfig.isSslEnabled()) {
                        wsBaseURLs.add("wss://" + IPUtil.getFQLocalHost() + ":"+ ServerMachineConfig.DEFUALT_STREAM_WSS_PORT + SS_APP_CONTEXT_PATH + serviceName + "/"+SERVICE_TYPE);
                    }
                }
            }
        }
        
        // Transport is always ws, even when the list holds only wss URLs.
        wsJson.put(SS_META_CONST_TRANSPORT, SS_META_CONST_WS);
        // The token key is omitted entirely when access needs no token.
        if (token != null)
        	wsJson.put(SS_META_CONST_TOKEN, token);
        
        wsJson.put(SS_META_CONST_URLS, new JSONArray(wsBaseURLs));
        endPoints.put(wsJson);
        
        return endPoints;
    }
}
