/*
 * Handles the admin cache resource. The "clear" operation either empties the whole cache or
 * removes only the entries tied to one folder or service, and it answers with a JSON success flag.
 * Any other request renders the cache page through StaticResourceTemplate. Service entries are
 * keyed as "<type>:<service>" or "<type>:<folder>/<service>", and folder entries as
 * "folder:<folder>", with the root folder written as "folder:/". A whole-cache clear also re-runs
 * web security initialization and re-registers the server directories and web context URL with the
 * admin client.
 */
package com.esri.discovery.app.admin;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.security.manager.WebSecurityManager;
import com.esri.arcgis.discovery.security.manager.WebSecurityManagerException;
import com.esri.client.app.templates.StaticResourceTemplate;
import com.esri.client.cache.Cache;
import com.esri.client.cache.CacheFactory;
import com.esri.client.util.ClientUtil;
import com.esri.discovery.app.DiscoveryContextListener;
import com.esri.discovery.app.DiscoveryFactory;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;

/**
 *  Reserves resource /admin/cache for
 *   File -> http://host:port/rest[/services]/admin/cache
 */
public class CacheHandler implements RHandler {
  
  
  // Clears the cache for the "clear" operation, otherwise shows the cache resource
  @Override
  public void service(RRequest rreq) throws IOException, ServletException {
    // Any of the three parameters may be missing or empty; clearCache decides from that
    // combination whether to clear everything or only targeted keys.
    if(rreq.isOperation("clear")) {
      String folderName = rreq.param("folderName");
      String serviceName = rreq.param("serviceName");
      String serviceType = rreq.param("serviceType");
      clearCache(rreq, folderName, serviceName, serviceType);
      return;
    }
    cache(rreq);
  }


  
  
  
  /**
   * Clears the server cache for the whole site, or for the given folder and service.
   *
   * GET https://{server}:{port}/{adminPath}/admin/cache/clear
   * 
   * @param rreq
   * @throws IOException
   * @throws ServletException
   */
  
  private void clearCache(RRequest rreq, final String folderName, final String serviceName, final String serviceType) throws IOException, ServletException {
    RUtil.logger().finest("In clearCache");
    RView view = AdminUtil.newAdminView(RView.appFilePath("/admin/cache.jsp"), "ArcGIS REST Cache");
    StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.JSON);
    // Clearing is offered only as JSON. Any other format forwards to the admin error page, the
    // template never runs, and nothing is cleared.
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
        // Everything is cleared only when no folder is given and the service identity is
        // incomplete. For example, folder "", service "Roads" and type "" clear everything. Folder
        // "Hydro" with no service goes to the else branch and clears "folder:Hydro".
        if (RUtil.isEmptyString(folderName) && (RUtil.isEmptyString(serviceName) || RUtil.isEmptyString(serviceType))) {
          cache.clearAll();
          
          try {
            // A WebSecurityManagerException is swallowed, so re-registration still runs and the
            // response still reports success.
            WebSecurityManager.initialize();
          } catch (WebSecurityManagerException ignore) {
          }
          // After the whole cache is emptied, the server directories and the web context URL are
          // registered again with the connector's admin client.
          DiscoveryContextListener.registerServerDirectories(DiscoveryFactory.getConnector().getAdminClient(), false);
          DiscoveryContextListener.registerWebContextURL(DiscoveryFactory.getConnector().getAdminClient());
          return RUtil.successJson(true);
        } else {
          // Tracing folder "Hydro", service "Rivers" and type "MapServer": this key is
          // "mapserver:Hydro/Rivers".
          String key = getCacheKey(folderName, serviceName, serviceType);
          if (key != null) {
            cache.clear(key);
            // The containing folder's entry is cleared as well, e.g. "folder:Hydro", or "folder:/"
            // for the root. When only a folder was given, this is the same key as above, so it is
            // cleared twice.
            String folderKey = getCacheKey(folderName, null, null);
            cache.clear(folderKey);
            // Extension keys are cleared only for map services; see clearExtensionsCache.
            clearExtensionsCache(cache, folderName, serviceName, serviceType);
            return RUtil.successJson(true);
          }
        }
        return RUtil.successJson(false);
      }
    }.execute();
  }
  
  
  /**
   * Shows the server cache resource.
   *
   * GET https://{server}:{port}/{adminPath}/admin/cache
   * 
   * @param rreq
   * @throws IOException
   * @throws ServletException
   */
  
  private void cache(RRequest rreq) throws IOException, ServletException {
    // The template gets no JSON body and no request attributes here, so only the cache view itself
    // is supplied.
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
   * Only for a complete map service identity, matched case-insensitively, does this clear the
   * feature, network analysis and mobile server keys on the same path, then call clearExtnsCache.
   * For example, service "Roads" in the root clears "featureserver:Roads", "naserver:Roads" and
   * "mobileserver:Roads". Other types clear nothing here.
   */
  private void clearExtensionsCache(Cache cache, String folderName, String serviceName, String serviceType) {
    if (RUtil.isEmptyString(serviceName) || RUtil.isEmptyString(serviceType)) {
      return;
    }
    if (serviceType.equalsIgnoreCase("mapserver")) {
      String key = ("featureserver" + ":" + (ClientUtil.isEmptyString(folderName) ? serviceName : folderName + "/" + serviceName));
      // clear the extension caches related to the map service
      cache.clear(key);
      key = ("naserver" + ":" + (ClientUtil.isEmptyString(folderName) ? serviceName : folderName + "/" + serviceName));
      cache.clear(key);
      key = ("mobileserver" + ":" + (ClientUtil.isEmptyString(folderName) ? serviceName : folderName + "/" + serviceName));
      cache.clear(key);
      cache.clearExtnsCache();
    }
  }
  
  /**
   * Builds a key from a lowercase type prefix chosen by a case-insensitive match. For example,
   * ("", "Parcels", "FeatureServer") gives "featureserver:Parcels". An unmatched type falls back
   * to the "extensions" prefix. This method always returns a non-null string.
   */
  private String getCacheKey(String folderName, String serviceName, String serviceType) {
    if (RUtil.isEmptyString(serviceName) || RUtil.isEmptyString(serviceType)) {
      // If either the name or the type is missing, the other is ignored and a folder key is
      // returned.
      return ("folder" + ":" + (ClientUtil.isEmptyString(folderName) ? "/" : folderName));
    }
    if (serviceType.equalsIgnoreCase("mapserver")) {
      return ("mapserver" + ":" + (ClientUtil.isEmptyString(folderName) ? serviceName : folderName + "/" + serviceName));
    } else if (serviceType.equalsIgnoreCase("featureserver")) {
      return ("featureserver" + ":" + (ClientUtil.isEmptyString(folderName) ? serviceName : folderName + "/" + serviceName));
    } else if (serviceType.equalsIgnoreCase("imageserver")) {
      return ("imageserver" + ":" + (ClientUtil.isEmptyString(folderName) ? serviceName : folderName + "/" + serviceName));
    } else if (serviceType.equalsIgnoreCase("geodataserver")) {
      return ("geodataserver" + ":" + (ClientUtil.isEmptyString(folderName) ? serviceName : folderName + "/" + serviceName));
    } else if (serviceType.equalsIgnoreCase("geometyserver")) {
      return ("geometyserver" + ":" + (ClientUtil.isEmptyString(folderName) ? serviceName : folderName + "/" + serviceName));
    } else if (serviceType.equalsIgnoreCase("globeserver")) {
      return ("globeserver" + ":" + (ClientUtil.isEmptyString(folderName) ? serviceName : folderName + "/" + serviceName));
    } else if (serviceType.equalsIgnoreCase("gpserver")) {
      return ("gpserver" + ":" + (ClientUtil.isEmptyString(folderName) ? serviceName : folderName + "/" + serviceName));
    } else if (serviceType.equalsIgnoreCase("mobileserver")) {
      return ("mobileserver" + ":" + (ClientUtil.isEmptyString(folderName) ? serviceName : folderName + "/" + serviceName));
    } else if (serviceType.equalsIgnoreCase("naserver")) {
      return ("naserver" + ":" + (ClientUtil.isEmptyString(folderName) ? serviceName : folderName + "/" + serviceName));
    } else if (serviceType.equalsIgnoreCase("geocodeserver")) {
      return ("geocodeserver" + ":" + (ClientUtil.isEmptyString(folderName) ? serviceName : folderName + "/" + serviceName));
    } else {
      // Unrecognized types, e.g. ("Utilities", "Water", "SOE"), give "extensions:Utilities/Water".
      return ("extensions" + ":" + (ClientUtil.isEmptyString(folderName) ? serviceName : folderName + "/" + serviceName));
    }
  }
}
