/*
 * Maps request path segments to handlers for the discovery REST endpoints, using
 * ClientRequestParser's token stream and request object. Each parse first stores the web context
 * URL on the request. It then sends an empty path or "services" to the services tree, picks
 * handlers for "info", "admin", "login" and "logout", and returns null for anything else. Outside
 * the services tree it reads at most three segments, recording operations through
 * setOperationTokenAndBreadcrumb and resource levels through addResourceBreadcrumb.
 */
package com.esri.discovery.app;

import static com.esri.discovery.app.DiscoveryUriTokens.ADMIN;
import static com.esri.discovery.app.DiscoveryUriTokens.CACHE;
import static com.esri.discovery.app.DiscoveryUriTokens.CLEAR;
import static com.esri.discovery.app.DiscoveryUriTokens.HEALTH_CHECK;
import static com.esri.discovery.app.DiscoveryUriTokens.INFO;
import static com.esri.discovery.app.DiscoveryUriTokens.LOGIN;
import static com.esri.discovery.app.DiscoveryUriTokens.LOGOUT;
import static com.esri.discovery.app.DiscoveryUriTokens.PROPERTIES;
import static com.esri.discovery.app.DiscoveryUriTokens.RE_INITIALIZE;
import static com.esri.discovery.app.DiscoveryUriTokens.SERVICES_DIRECTORY;
import static com.esri.discovery.app.DiscoveryUriTokens.UPDATE;

import com.esri.arcgis.discovery.admin.system.SystemProperties;
import com.esri.client.app.ClientRequestParser;
import com.esri.client.util.ClientUtil;
import com.esri.discovery.DiscoveryAGSConnector;
import com.esri.discovery.app.admin.AdminHandler;
import com.esri.discovery.app.admin.AdminLoginHandler;
import com.esri.discovery.app.admin.AdminLogoutHandler;
import com.esri.discovery.app.admin.AdminPropertiesHandler;
import com.esri.discovery.app.admin.CacheHandler;
import com.esri.discovery.app.admin.DiscoveryConnectorHandler;
import com.esri.discovery.app.admin.ServicesDirectoryHandler;
import com.esri.discovery.app.info.InfoHandler;
import com.esri.discovery.app.security.LoginHandler;
import com.esri.discovery.app.security.LogoutHandler;
import com.esri.discovery.app.util.DiscoveryUrlUtil;
import com.esri.rf.RHandler;

import java.util.List;
import java.util.concurrent.Callable;

public class DiscoveryRequestParser extends ClientRequestParser {

  /**
   * DiscoveryFactory must already hold a connector, or getConnector throws IllegalStateException.
   * The custom server object types come through passThruCache under their own key.
   */
  public DiscoveryRequestParser() {
    final DiscoveryAGSConnector connector = DiscoveryFactory.getConnector();
    customServerObjectTokens = ClientUtil.passThruCache("Discovery.CustomServerObjectTokens", new Callable<List<String>>(){
      @Override
      public List<String> call() throws Exception {
        return connector.getCustomServerObjectTypes();
      }
    });
  }

  @Override
  protected RHandler doParseRequest() {
    // Uses the same cache key and the same computation as
    // DiscoveryContextListener.registerWebContextURL. Any lookup failure gives an empty string,
    // and one trailing slash is removed.
    String defaultWebContextUrl = ClientUtil.passThruCache("WebContextURL", new Callable<String>() {
      @Override
      public String call() throws Exception {
        String absoluteContextUrl = "";
        SystemProperties discoverySystemProperties = null;
        try {
          discoverySystemProperties = DiscoveryFactory.getConnector().getAdminClient().getSystemProperties();
        } catch (Exception ignore) {
        }
        if (discoverySystemProperties != null && discoverySystemProperties.has("WebContextURL")) {
          absoluteContextUrl = discoverySystemProperties.optString("WebContextURL", "");
          if (absoluteContextUrl.endsWith("/"))
            absoluteContextUrl = absoluteContextUrl.substring(0, absoluteContextUrl.length() - 1);
        }
        return absoluteContextUrl;
      }
    });
    rreq.setDefaultWebContextUrl(defaultWebContextUrl);

    // An empty path, the root of the endpoint, lists the services.
    if (tokens.isEmpty()) {
      return services();
    }

    // Read the next path segment into token
    nextToken();

    if (tokenMatches("services")) {
      return services();
    }

    if (tokenMatches(INFO)) {
      // A trailing "healthcheck" is recorded as an operation with its URL as the breadcrumb; any
      // other trailing segment is consumed and ignored, and an InfoHandler is still returned.
      if (!tokens.isEmpty()) {
        nextToken();
        if (tokenMatches(HEALTH_CHECK)) {
          String healthChkUrl = DiscoveryUrlUtil.healthCheck(rreq);
          setOperationTokenAndBreadcrumb(token, healthChkUrl);
        }
      }
      return new InfoHandler();
    }

    if (tokenMatches(ADMIN)) {
      return admin();
    }

    if (tokenMatches(LOGIN)) {
      return new LoginHandler();
    }

    if (tokenMatches(LOGOUT)) {
      return new LogoutHandler();
    }

    // An unrecognised first segment yields no handler.
    return null;
  }
  
  private RHandler admin() {
    // "admin" on its own, or followed by an unrecognised segment, falls through to AdminHandler.
    if (!tokens.isEmpty()) {
      nextToken();

      if (tokenMatches(LOGIN)) {
        return new AdminLoginHandler();
      }

      if (tokenMatches(LOGOUT)) {
        return new AdminLogoutHandler();
      }

      if (tokenMatches(CACHE)) {
        return adminCache();
      }

      if (tokenMatches(PROPERTIES)) {
        // In "admin/properties/update" the update is recorded as an operation with no breadcrumb
        // URL; any other third segment is consumed and still reaches AdminPropertiesHandler.
        if (!tokens.isEmpty()) {
          nextToken();
          if (tokenMatches(UPDATE)) {
            setOperationTokenAndBreadcrumb(token, null);
            return new AdminPropertiesHandler();
          }
        }
        return new AdminPropertiesHandler();
      }
      
      if (tokenMatches(SERVICES_DIRECTORY)) {
        // The third segment is taken as the operation whatever its value, and
        // ServicesDirectoryHandler is returned either way.
        rreq.addResourceBreadcrumb(DiscoveryUrlUtil.admin(rreq) + "/" + token, "Services Directory");
        if (!tokens.isEmpty()) {
          nextToken();
          setOperationTokenAndBreadcrumb(token, null);
        }
        return new ServicesDirectoryHandler();
      }
      
      if (tokenMatches(RE_INITIALIZE)) {
    	  return new DiscoveryConnectorHandler();
      }
    }

    return new AdminHandler();
  }

  private RHandler adminCache() {
    // For "admin/cache/clear", the operation breadcrumb is the cache URL followed by "/clear"; any
    // other segment still yields a CacheHandler, with only the "REST Cache" breadcrumb.
    String cacheUrl = DiscoveryUrlUtil.cache(rreq);
    rreq.addResourceBreadcrumb(cacheUrl, "REST Cache");

    if (!tokens.isEmpty()) {
      nextToken();
      if (tokenMatches(CLEAR)) {
        setOperationTokenAndBreadcrumb(token, cacheUrl + "/" + token);
        return new CacheHandler();
      }
    }

    return new CacheHandler();
  }
}
