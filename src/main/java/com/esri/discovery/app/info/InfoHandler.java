/*
 * Serves the /info resource. By default it returns server versions, SOAP URLs and authentication
 * details as HTML or JSON. The "healthcheck" operation instead confirms the site is usable. Both
 * paths stop with an HTTP error when the site manager reports the site is not ready: 500 for info
 * and 404 for the health check, which also fails while the site is being created. The
 * authentication details depend on the security context's mode and on whether the request arrived
 * through a forwarding proxy.
 */
package com.esri.discovery.app.info;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.security.AuthenticationMode;
import com.esri.arcgis.discovery.admin.security.UserStore;
import com.esri.arcgis.discovery.admin.security.impl.ArcGISPortalIdentityStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.TomcatUtil;
import com.esri.client.app.templates.StaticResourceTemplate;
import com.esri.client.app.util.ClientUrlUtil;
import com.esri.discovery.DiscoveryAGSConnector;
import com.esri.discovery.DiscoverySecurity;
import com.esri.discovery.app.DiscoveryFactory;
import com.esri.discovery.app.security.SecurityContext;
import com.esri.discovery.app.util.DiscoveryUrlUtil;
import com.esri.rf.HttpException;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

/**
 *  Reserves resource /info for
 *   File -> http://host:port/rest[/services]/info
 */
public class InfoHandler implements RHandler {
  
  @Override
  public void service(RRequest rreq) throws IOException, ServletException {
    // Versions and the security context are read before routing, so even a health check fetches
    // them, although only info uses them.
    DiscoveryAGSConnector connector = DiscoveryFactory.getConnector();
    double currentVersion = connector.getCurrentVersion();
    String currentFullVersion = connector.getCurrentFullVersion();
    DiscoverySecurity securityContext = SecurityContext.getSecurityContext();
    if (rreq.isOperation("healthcheck")) {
      healthCheck(rreq);
      return;
    }
    info(rreq, securityContext, currentVersion, currentFullVersion);
  }
  
  /**
   * Gets the server information: version, SOAP urls and authentication info.
   *
   * GET https://{server}:{port}/{adminPath}/info
   *
   * @param rreq
   * @throws ServletException
   * @throws IOException
   */
  
  private void info(RRequest rreq, DiscoverySecurity securityContext, double currentVersion, String currentFullVersion) throws ServletException, IOException {
    // Checked before any view is built, so a site that is not ready gets a 500 error instead of
    // partial server info.
    if (!SiteManager.getInstance().isSiteReady()) {
      throw new HttpException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "ArcGIS server site is not ready yet");
    }
    RView view = RView.newInstanceWithDefaultJsonUrl(RView.appFilePath("/info/serverInfo.jsp"), "Server Info");
    StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    new StaticResourceTemplate(cfg) {
      
      @Override
      protected Map<String, Object> requestAttributes(JSONObject response) {
        return RUtil.toMap("serverInfo", response);
      }
      
      @Override
      protected JSONObject doResource() {
        JSONObject serverInfo = new JSONObject();
        serverInfo.put("currentVersion", currentVersion);
        serverInfo.put("fullVersion", currentFullVersion);
        String soapUrl = ClientUrlUtil.getSoapUrl(rreq);
        serverInfo.put("soapUrl", soapUrl);
        String securedSoapUrl = null;
        String owningSystemUrl = null;
        if (TomcatUtil.getHttpsPortNumber() > 0 && !soapUrl.toLowerCase().startsWith("https")) {
          securedSoapUrl = soapUrl.replaceFirst("(?i)http", "https").replaceFirst("6080", String.valueOf(TomcatUtil.getHttpsPortNumber()));
        }
        serverInfo.put("secureSoapUrl", securedSoapUrl);
        // Token-based security requires an ArcGIS token or portal token mode together with
        // security being enabled.
        boolean isTokenBasedSecurity = (securityContext.getAuthMode() == AuthenticationMode.ARCGIS_TOKEN || securityContext.getAuthMode() == AuthenticationMode.ARCGIS_PORTAL_TOKEN) && securityContext.isSecurityEnabled();
        // Under web adaptor authentication, a request counts as token-based even when security is
        // disabled if it lacks the X-Forwarded-Request-Context header and its URL contains the
        // HTTP or HTTPS port number as text. That is a plain substring match, so the number
        // appearing elsewhere in the URL also counts.
        if(securityContext.getAuthMode() == AuthenticationMode.WEB_ADAPTOR_AUTHENTICATION) {
        	String xfContextUrl = rreq.getRequest().getHeader("X-Forwarded-Request-Context");
	    	String reqUri = rreq.getRequest().getRequestURL().toString();
	    	if(RUtil.isEmptyString(xfContextUrl) &&
	    	   (reqUri.contains(String.valueOf(TomcatUtil.getHttpsPortNumber())) || reqUri.contains(String.valueOf(TomcatUtil.getHttpPortNumber())))) {
	    		isTokenBasedSecurity = true;
	    	}
        }
        JSONObject authInfo = new JSONObject();
        authInfo.put("isTokenBasedSecurity", isTokenBasedSecurity);
        if (isTokenBasedSecurity) {
          // Portal token mode reports a token URL only when the user store is an
          // ArcGISPortalIdentityStore; otherwise tokenServicesUrl is left out.
          if (securityContext.getAuthMode() == AuthenticationMode.ARCGIS_PORTAL_TOKEN) {
            UserStore userStore = securityContext.getUserStore();
            if (userStore instanceof ArcGISPortalIdentityStore) {
              ArcGISPortalIdentityStore identityStore = (ArcGISPortalIdentityStore) userStore;
              String tokenServiceURL = DiscoveryUrlUtil.getValidPortalTokenServiceUrl(rreq, identityStore.getTokenServiceUrl());
              // An empty or null portal token URL is reported as an empty string so the key is
              // always present in this branch.
              if (RUtil.isEmptyString(tokenServiceURL)) {
                tokenServiceURL = "";
              }
              authInfo.put("tokenServicesUrl", tokenServiceURL);
              // The owning system URL is set only in the portal branch and is added to serverInfo
              // only when non-empty.
              owningSystemUrl = identityStore.getOwningSystemUrl();
            }
          } else {
            // This branch covers ArcGIS token mode and also web adaptor authentication that was
            // promoted to token-based above.
            String tokenServiceURL = DiscoveryUrlUtil.getTokenServiceUrl(rreq);
            authInfo.put("tokenServicesUrl", tokenServiceURL);
            // set the shortTimeout. Defaulting to 60 if not found
            try {
              String shortTimeout = ConfigStoreFactory.getConfigStore().getTokenManagerConfig().getProperty("shortTimeout");
              // The configured shortTimeout is parsed as an integer, e.g. "30" gives 30, and 60 is
              // used when it is empty. If the lookup or the parse throws, shortLivedTokenValidity
              // is omitted.
              authInfo.put("shortLivedTokenValidity", (!RUtil.isEmptyString(shortTimeout) ? Integer.parseInt(shortTimeout) : 60));
            } catch (Exception e) {
            }
          }
        }
        if (!RUtil.isEmptyString(owningSystemUrl)) {
          serverInfo.put("owningSystemUrl", owningSystemUrl);
        }
        serverInfo.put("authInfo", authInfo);
        return serverInfo;
      }
    }.execute();
  }
  
  /**
   * Reports success when the server site is ready and not being created.
   *
   * GET https://{server}:{port}/{adminPath}/info/healthCheck
   *
   * @param rreq
   * @throws ServletException
   * @throws IOException
   */
  private void healthCheck(RRequest rreq) throws ServletException, IOException {
    // Unlike info, a site that is not ready or is still being created gets a 404 here.
    if(!SiteManager.getInstance().isSiteReady() || SiteManager.getInstance().isSiteBeingCreated()) {
      throw new HttpException(HttpServletResponse.SC_NOT_FOUND, "ArcGIS server site is not ready yet");
    }
    RView view = RView.newInstanceWithDefaultJsonUrl(RView.appFilePath("/info/healthCheck.jsp"), "Server Health Check");
    StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    new StaticResourceTemplate(cfg) {
      
      @Override
      protected Map<String, Object> requestAttributes(JSONObject response) {
        return RUtil.toMap("healthCheckResponse", response);
      }
      
      @Override
      protected JSONObject doResource() {
    	// Reaching this point means both site checks passed, so success is always true.
    	return RUtil.successJson(true);
      }
    }.execute();
  }
}
