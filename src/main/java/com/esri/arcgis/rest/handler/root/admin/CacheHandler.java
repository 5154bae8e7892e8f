/*
 * Admin REST handler that clears server caches. The "clear" operation goes to clearDatasources
 * when a datasources parameter is given, and to clearCache otherwise; any other operation renders
 * the cache page through cache(). Both clear paths answer only in JSON and forward other formats
 * to the admin error page. Each path runs its work in an anonymous StaticResourceTemplate whose
 * doResource result is exposed to the view as the "clearCacheResponse" attribute. clearCache
 * either wipes every cache and re-registers security and server settings, or clears a set of keys
 * built from folder, service name and service type.
 */
package com.esri.arcgis.rest.handler.root.admin;

import com.esri.arcgis.discovery.GISServiceTypes;
import com.esri.arcgis.discovery.cache.CacheRandomAccessFileFactory;
import com.esri.arcgis.discovery.security.manager.WebSecurityManager;
import com.esri.arcgis.discovery.security.manager.WebSecurityManagerException;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;
import com.esri.arcgis.rest.framework.DiscoveryContextListener;
import com.esri.arcgis.rest.framework.DiscoveryFactory;
import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.RView;
import com.esri.arcgis.rest.framework.TileHandler;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.templates.StaticResourceTemplate;
import com.esri.arcgis.rest.handler.util.ClientAppUtil;
import com.esri.arcgis.rest.server.AGSConnectorFactory;
import com.esri.arcgis.rest.server.cache.Cache;
import com.esri.arcgis.rest.server.cache.CacheFactory;
import com.esri.arcgis.rest.server.util.ClientUtil;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONObject;

public class CacheHandler implements RHandler
{


    @Override
    public void service(RRequest rreq) throws IOException, ServletException {
        // Only "clear" is dispatched here; every other operation, including none, falls through to
        // the read-only cache page.
        if (rreq.isOperation("clear")) {
            String folderName = rreq.param("folderName");
            String serviceName = rreq.param("serviceName");
            String serviceType = rreq.param("serviceType");
            String datasources = rreq.param("datasources");
            // A non-empty datasources parameter takes precedence, so folderName, serviceName and
            // serviceType are ignored for that request.
            if (ClientUtil.isEmptyString(datasources)) {
                clearCache(rreq, folderName, serviceName, serviceType);
                return;
            }
            clearDatasources(rreq, datasources);
            return;
        }
        cache(rreq);
    }
    
    
    /**
     * Clears cached datasource data through the AGS connector and reports success as JSON.
     */
    private void clearDatasources(RRequest rreq, final String datasources) throws IOException, ServletException {
        RUtil.logger().finest("In clearDatasources");
        RView view = AdminUtil.newAdminView(RView.appFilePath("/admin/cache.jsp"), "ArcGIS REST Cache");
        StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.JSON);
        // The config is built before the format check, but a non-JSON request forwards to the
        // error view and never uses it.
        if (rreq.getFormat() != RFormat.JSON) {
            view = AdminUtil.newAdminView(RView.appFilePath("/admin/adminError.jsp"), "ArcGIS REST Admin");
            rreq.forward(view);
            return;
        }
        new StaticResourceTemplate(cfg) {
            @Override
            protected Map<String, Object> requestAttributes(JSONObject response) {
                return RUtil.toMap("clearCacheResponse", response);
            }

            @Override
            protected JSONObject doResource() {
                // The parameter string is passed to the connector unchanged; the response is
                // success true whenever this call returns without throwing.
                AGSConnectorFactory.getConnector().clearDatasourceCache(datasources);
                return RUtil.successJson(true);
            }
        }.execute();
    }

    
    /**
     * Clears either all caches or those of one folder or service, depending on which parameters
     * are empty.
     */
    private void clearCache(RRequest rreq, final String folderName, final String serviceName, final String serviceType) throws IOException, ServletException {
        RUtil.logger().finest("In clearCache");
        RView view = AdminUtil.newAdminView(RView.appFilePath("/admin/cache.jsp"), "ArcGIS REST Cache");
        StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.JSON);
        if (rreq.getFormat() != RFormat.JSON) {
            view = AdminUtil.newAdminView(RView.appFilePath("/admin/adminError.jsp"), "ArcGIS REST Admin");
            rreq.forward(view);
            return;
        }
        new StaticResourceTemplate(cfg) {
            @Override
            protected Map<String, Object> requestAttributes(JSONObject response) {
                return RUtil.toMap("clearCacheResponse", response);
            }

            @Override
            protected JSONObject doResource() {
                Cache cache = CacheFactory.getCache();
                // A full clear runs when folder is empty and either name or type is empty.
                // Example: folder "", serviceName "Roads", serviceType "" clears everything;
                // folder "Utilities" with both others empty does not.
                if (RUtil.isEmptyString(folderName) && (RUtil.isEmptyString(serviceName) || RUtil.isEmptyString(serviceType))) {
                    cache.clearAll();
                    CacheRandomAccessFileFactory.clearAllCache();
                    // The success flag reports whether the web security manager re-initialized; a
                    // failure is logged and turns it false, but the registration steps below still
                    // run.
                    boolean securityInitialized = true;
                    try
					{
						WebSecurityManager.initialize();
					}
					catch (WebSecurityManagerException e)
					{
						RUtil.logger().log(Level.SEVERE, "Failed to initialize web security manager", e);
						securityInitialized = false;
					}
                    // After the full wipe, server directories and the web context URL are
                    // registered again through the admin client.
                    DiscoveryContextListener.registerServerDirectories(DiscoveryFactory.getConnector().getAdminClient(), false);
                    DiscoveryContextListener.registerWebContextURL(DiscoveryFactory.getConnector().getAdminClient());
                    return RUtil.successJson(securityInitialized);
                }
                String key = RUtil.getCacheKey(folderName, serviceName, serviceType);
                String serviceCacheKey = RUtil.getServiceCacheKey(folderName, serviceName, serviceType);
                // A folder-only request (name and type both empty) clears the folder's own entry
                // before the service-level keys are tried.
                if (!RUtil.isEmptyString(folderName) && RUtil.isEmptyString(serviceName) && RUtil.isEmptyString(serviceType)) {
                    String folderKey = RUtil.getCacheKey(folderName, null, null);
                    cache.clear(folderKey);
                }
                // When no service key is produced, only the folder entry above may have been
                // cleared and the response reports false.
                if (key != null) {
                    cache.clear(key);
                    cache.clear(serviceCacheKey);
                    // The path prefix is the bare service name when folder is empty, else
                    // "folder/service". Example: folder "Utilities", service "Roads" gives
                    // "Utilities/Roads:MapServiceTileProcessingInformation".
                    cache.clear((ClientUtil.isEmptyString(folderName) ? serviceName : (folderName + "/" + serviceName)) + ":MapServiceTileProcessingInformation");
                    cache.clear((ClientUtil.isEmptyString(folderName) ? serviceName : (folderName + "/" + serviceName)) + ":ImageServiceTileProcessingInformation");
                    cache.clear((ClientUtil.isEmptyString(folderName) ? serviceName : (folderName + "/" + serviceName)) + ":VectorTileProcessingInformation");
                    // Type checks are case-insensitive, so "SceneServer" and "sceneserver" both
                    // match. Some keys below use the service name alone and others join folderName
                    // with "/" as is.
                    if ("sceneserver".equalsIgnoreCase(serviceType)) {
                        cache.clear(serviceName + ":SceneServiceTileProcessingInformation:cache_config.json");
                        cache.clear(serviceName + ":SceneServiceTileProcessingInformation:sceneserver.json");
                        cache.clear(folderName+"/"+serviceName + ":SceneServiceTileProcessingInformation:sceneserver.json");
                        cache.clear(serviceName + ":SceneServerConfig");
                        cache.clear(serviceName + ":SceneServerDescription::/0");
                        cache.clear(serviceName + serviceType + ":SceneServiceTileProcessingInformation");
                        cache.clear("/nosqlDatabases/tileCache");
                        cache.clear("/isCloudStore/" + serviceName);
                        // Also removes every entry matched by the service path, covering keys not
                        // listed one by one.
                        cache.clearAllWith(ClientUtil.isEmptyString(folderName) ? serviceName : (folderName + "/" + serviceName));
                        String svcCacheKey = ServiceNameBuilder.buildFQServiceNameKey(folderName, serviceName, GISServiceTypes.SceneServer.name());
                        cache.clear(svcCacheKey);
                        cache.clear(folderName+"/"+serviceName+":CacheConfig::/cacheconfig.json");
                        RUtil.logger().log(Level.FINEST, "SceneServer cache cleared for : " + folderName + "/" + serviceName);
                    }
    
                    // Feature services also fall into the map and feature key clearing below.
                    if ("featureserver".equalsIgnoreCase(serviceType)) {
                        cache.clear("featureserver[ads]:" + (ClientUtil.isEmptyString(folderName) ? serviceName : (folderName + "/" + serviceName)));
                        RUtil.logger().log(Level.FINEST, "featureserver cache cleared for : " + folderName + "/" + serviceName);
                    }
    
                    // Map and feature services clear both MapServer and FeatureServer keys, in
                    // underscore and fully qualified forms.
                    if ("mapserver".equalsIgnoreCase(serviceType) || "featureserver".equalsIgnoreCase(serviceType)) {
                        // Keys are built both from the given folder and name and from the two
                        // parts returned by splitting the service name, so both forms are cleared.
                        String[] folderService = ClientUtil.splitServiceName(serviceName);
                        cache.clear(folderName + "_" + serviceName + "_" + GISServiceTypes.MapServer.name());
                        cache.clear(folderService[0] + "_" + folderService[1] + "_" + GISServiceTypes.MapServer.name());
                        cache.clear(ServiceNameBuilder.buildFQServiceNameKey(folderName, serviceName, GISServiceTypes.MapServer.name()));
                        cache.clear(ServiceNameBuilder.buildFQServiceNameKey(folderService[0], folderService[1], GISServiceTypes.MapServer.name()));
    
                        cache.clear(folderName + "_" + serviceName + "_" + GISServiceTypes.FeatureServer.name());
                        cache.clear(folderService[0] + "_" + folderService[1] + "_" + GISServiceTypes.FeatureServer.name());
                        cache.clear(ServiceNameBuilder.buildFQServiceNameKey(folderName, serviceName, GISServiceTypes.FeatureServer.name()));
                        cache.clear(ServiceNameBuilder.buildFQServiceNameKey(folderService[0], folderService[1], GISServiceTypes.FeatureServer.name()));
    
                        // The type is appended in its request casing with no separator. Example:
                        // "Roads" + "MapServer" gives
                        // "RoadsMapServer:ServiceDescription::mapserver.json".
                        String mapServerSDJSONKey = (ClientUtil.isEmptyString(folderName) ? serviceName : (folderName + "/" + serviceName)) + serviceType + ":ServiceDescription::mapserver.json";
                        cache.clear(mapServerSDJSONKey);
    
                        RUtil.logger().log(Level.FINEST, "MapServer cache cleared for : " + folderName + "/" + serviceName);
                    }
    
                    // Mirrors the feature service "[ads]" key, with the relationalcatalogserver
                    // prefix.
                    if ("relationalcatalogserver".equalsIgnoreCase(serviceType)) {
                        cache.clear("relationalcatalogserver[ads]:" + (ClientUtil.isEmptyString(folderName) ? serviceName : (folderName + "/" + serviceName)));
                        RUtil.logger().log(Level.FINEST, "relationalcatalogserver cache cleared for : " + folderName + "/" + serviceName);
                    }
    
                    if ("vectortileserver".equalsIgnoreCase(serviceType)) {
    
                        // Built the same way as the map key, ending in
                        // ":ServiceDescription::root.json".
                        String vectortileServerSDJSONKey = (ClientUtil.isEmptyString(folderName) ? serviceName : (folderName + "/" + serviceName)) + serviceType
                                + ":ServiceDescription::root.json";
                        cache.clear(vectortileServerSDJSONKey);
                        // Unlike the keys above, this one joins folderName with "/" even when it
                        // is empty.
                        cache.clear("VectorTileServer:" + folderName + "/" + serviceName);
                        RUtil.logger().log(Level.FINEST, "VectorTileServer cache cleared for : " + folderName + "/" + serviceName);
                    }
                    
                    if ("imageserver".equalsIgnoreCase(serviceType)) {
                        String imageServerSDJSONKey = (ClientUtil.isEmptyString(folderName) ? serviceName : (folderName + "/" + serviceName)) + serviceType + ":ServiceDescription::imageserver.json";
                        cache.clear(imageServerSDJSONKey);
                        RUtil.logger().log(Level.FINEST, "imageserver cache cleared for : " + folderName + "/" + serviceName);
                    }
                    
                    if ("knowledgegraphserver".equalsIgnoreCase(serviceType)) {
                        // Only the split parts of the service name are used here; folderName does
                        // not enter these keys.
                        String[] folderService = ClientUtil.splitServiceName(serviceName);
                        String cacheKey = folderService[0] + "_" + folderService[1] + "_" + GISServiceTypes.KnowledgeGraphServer.name();
                        cache.clear(cacheKey);
                        cacheKey = ServiceNameBuilder.buildFQServiceNameKey(folderService[0], folderService[1], GISServiceTypes.KnowledgeGraphServer.name());
                        cache.clear(cacheKey);
                        RUtil.logger().log(Level.FINEST, "knowledgegraphserver cache cleared for : " + folderName + "/" + serviceName);
                    }
                    
                    // Extension entries are cleared only for map services; the method returns at
                    // once for other types.
                    clearExtensionsCache(cache, folderName, serviceName, serviceType);
    
                    // After the type-specific keys, the connector's service cache, the
                    // random-access file caches, client app caches and tile caches are cleared
                    // whatever the type.
                    AGSConnectorFactory.getConnector().clearServiceCache(folderName, serviceName, serviceType);
                    CacheRandomAccessFileFactory.clearAllCache();
                    ClientAppUtil.clearAllCaches();
    
                    TileHandler.clearAllCache();
    
                    return RUtil.successJson(true);
                }
                return RUtil.successJson(false);
            }
        }.execute();
    }

    /**
     * Renders the cache page; unlike the clear paths it has no format check and supplies null for
     * both the resource and the request attributes.
     */
    private void cache(RRequest rreq) throws IOException, ServletException {
        RUtil.logger().finest("In cache");
        RView view = AdminUtil.newAdminView(RView.appFilePath("/admin/cache.jsp"), "ArcGIS REST Cache");
        StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.JSON);
        new StaticResourceTemplate(cfg) {
            @Override
            protected Map<String, Object> requestAttributes(JSONObject response) {
                return null;
            }

            @Override
            protected JSONObject doResource() {
                return null;
            }
        }.execute();
    }
    
    /**
     * In addition to clearing cached data for map server, clear cache for registered
     * extension services like feature server, network analysis server and mobile data
     * server also.   
     */
    private void clearExtensionsCache(Cache cache, String folderName, final String serviceName, final String serviceType) {
        // Needs both name and type; a folder-only request clears nothing here.
        if(RUtil.isEmptyString(serviceName) || RUtil.isEmptyString(serviceType)) {
            return;
        }
        if (!serviceType.equalsIgnoreCase("mapserver"))
            return;
        // Each extension key is its type prefix plus the same folder/service path used above, e.g.
        // "naserver:Utilities/Roads".
        String key = "featureserver:" + (ClientUtil.isEmptyString(folderName) ? serviceName : (folderName + "/" + serviceName));
        cache.clear(key);
        key = "naserver:" + (ClientUtil.isEmptyString(folderName) ? serviceName : (folderName + "/" + serviceName));
        cache.clear(key);
        key = "mobileserver:" + (ClientUtil.isEmptyString(folderName) ? serviceName : (folderName + "/" + serviceName));
        cache.clear(key);
        // Runs after the three per-service keys are cleared.
        cache.clearExtnsCache();
    }

}
