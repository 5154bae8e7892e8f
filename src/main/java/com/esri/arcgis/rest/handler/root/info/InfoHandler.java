/*
 * Serves three read-only resources, server info, a health check and service-type properties, as
 * HTML or JSON. service picks a private method by operation name. Each method builds an RView for
 * a JSP and runs a StaticResourceTemplate: its doResource produces the JSON, and its
 * requestAttributes exposes that JSON to the page under one key. Server info is built inside
 * ClientUtil.passThruCache under a key derived from the request's base URLs. The health check
 * throws 404 before rendering when the machine, site, services or license are not usable.
 */
package com.esri.arcgis.rest.handler.root.info;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.security.AuthenticationMode;
import com.esri.arcgis.discovery.admin.security.UserStore;
import com.esri.arcgis.discovery.admin.security.impl.ArcGISPortalIdentityStore;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.discovery.admin.system.LicenseManager;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.TomcatUtil;
import com.esri.arcgis.rest.framework.DiscoveryFactory;
import com.esri.arcgis.rest.framework.HttpException;
import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.RView;
import com.esri.arcgis.rest.framework.util.DiscoveryUrlUtil;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.root.security.SecurityContext;
import com.esri.arcgis.rest.handler.templates.StaticResourceTemplate;
import com.esri.arcgis.rest.handler.util.ClientUrlUtil;
import com.esri.arcgis.rest.server.ClientFactory;
import com.esri.arcgis.rest.server.util.ClientUtil;
import com.esri.arcgis.rest.service.DiscoveryAGSConnector;
import com.esri.arcgis.rest.service.DiscoverySecurity;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class InfoHandler implements RHandler {

  public InfoHandler() {
    super();
  }

  public void service(final RRequest rreq) throws IOException, ServletException
  {
    // These are fetched before dispatch, so a failure to build the security context fails every
    // operation, including healthcheck and serviceproperties.
    DiscoveryAGSConnector connector = DiscoveryFactory.getConnector();
    final double currentVersion = connector.getCurrentVersion();
    final String currentFullVersion = connector.getCurrentFullVersion();
    final DiscoverySecurity securityContext = SecurityContext.getSecurityContext();

    // Any operation name other than these two falls through to the server info resource.
    if (rreq.isOperation("healthcheck")) {
      healthCheck(rreq);
    }
    else if (rreq.isOperation("serviceproperties")) {
      infoForServiceType(rreq);
    }
    else {
      info(rreq, securityContext, currentVersion, currentFullVersion);
    }
  }
  
  private void info(final RRequest rreq, 
      final DiscoverySecurity securityContext, 
      final double currentVersion, 
      final String currentFullVersion) throws ServletException, IOException 
  {        
    // The readiness check runs before the template is built, so an unready site gets a plain 500
    // instead of a rendered page.
    if (!SiteManager.getInstance().isSiteReady()) {
      throw new HttpException(500, "ArcGIS server site is not ready yet");
    }
    RView view = RView.newInstanceWithDefaultJsonUrl(RView.appFilePath("/info/serverInfo.jsp"),
        "Server Info");
    StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    new StaticResourceTemplate(cfg) {

      @Override
      protected Map<String, Object> requestAttributes(final JSONObject response) {
        return RUtil.toMap("serverInfo", response);
      }

      @Override
      protected JSONObject doResource() {
        JSONObject serverInfo = null;
        final String cacheKey = infoCacheKey(rreq);
        // The callable only builds the JSON that is stored under cacheKey, so every request
        // sharing the same base URLs gets the same version, SOAP URLs and auth info.
        serverInfo = ClientUtil.passThruCache(cacheKey, new Callable<JSONObject>() {
          @Override
          public JSONObject call() throws Exception {
            JSONObject sInfo = new JSONObject();
            sInfo.put("currentVersion", currentVersion);
            sInfo.put("fullVersion", currentFullVersion);
            // SOAP URL
            final String soapUrl = ClientUrlUtil.getSoapUrl(rreq);
            sInfo.put("soapUrl", soapUrl);
            // Secure SOAP URL
            String securedSoapUrl = null;
            // A secure URL is derived only when an HTTPS port is configured and the SOAP URL is
            // not already https; otherwise secureSoapUrl is put as null.
            if (TomcatUtil.getHttpsPortNumber(PathFinder.getWebServerHomeDir(false)) > 0  && !soapUrl.toLowerCase().startsWith("https")) {
              securedSoapUrl = soapUrl.replaceFirst("(?i)http", "https").replaceFirst("6080",
                  String.valueOf(TomcatUtil.getHttpsPortNumber(PathFinder.getWebServerHomeDir(false))));
            }
            sInfo.put("secureSoapUrl", securedSoapUrl);
            // Auth Info
            boolean isTokenBasedSecurity = (securityContext.getAuthMode() == AuthenticationMode.ARCGIS_TOKEN || securityContext.getAuthMode() == AuthenticationMode.ARCGIS_PORTAL_TOKEN) 
            && securityContext.isSecurityEnabled();
            // In web adaptor mode, token security is also reported when the request has no
            // X-Forwarded-Request-Context header and its URL contains the HTTPS or HTTP port
            // number as a substring.
            if (securityContext.getAuthMode() == AuthenticationMode.WEB_ADAPTOR_AUTHENTICATION) {
              String xfContextUrl = rreq.getRequest().getHeader("X-Forwarded-Request-Context");
              String reqUri = rreq.getRequest().getRequestURL().toString();
              if ((RUtil.isEmptyString(xfContextUrl) && (reqUri.contains(String.valueOf(TomcatUtil.getHttpsPortNumber(PathFinder.getWebServerHomeDir(false))))
                  || reqUri.contains(String.valueOf(TomcatUtil.getHttpPortNumber(PathFinder.getWebServerHomeDir(false)))))))
                isTokenBasedSecurity = true;
            }
            JSONObject authInfo = new JSONObject();
            authInfo.put("isTokenBasedSecurity", isTokenBasedSecurity);
            String owningSystemUrl = null;
            if (isTokenBasedSecurity) {
              // In portal token mode, the token URL and owning system come from the user store,
              // but only if it is an ArcGISPortalIdentityStore; otherwise authInfo gets no
              // tokenServicesUrl.
              if(securityContext.getAuthMode() == AuthenticationMode.ARCGIS_PORTAL_TOKEN) {
                final UserStore userStore = securityContext
                    .getUserStore();
                if (userStore != null && userStore instanceof ArcGISPortalIdentityStore) {
                  ArcGISPortalIdentityStore identityStore = (ArcGISPortalIdentityStore)userStore;
                  String tokenServiceURL = com.esri.arcgis.rest.framework.util.DiscoveryUrlUtil.getValidPortalTokenServiceUrl(rreq, identityStore.getTokenServiceUrl());
                  // An empty portal token URL is written as "" so the key is still present.
                  if(RUtil.isEmptyString(tokenServiceURL))
                    tokenServiceURL = "";
                  authInfo.put("tokenServicesUrl", tokenServiceURL);
                  owningSystemUrl = identityStore.getOwningSystemUrl();
                }
              } else {
                // Every other token-based case, including the web adaptor override above, points
                // clients at this server's own token service.
                final String tokenServiceURL = com.esri.arcgis.rest.framework.util.DiscoveryUrlUtil.getTokenServiceUrl(rreq);
                authInfo.put("tokenServicesUrl", tokenServiceURL);
                try {
                  String shortTimeout = SiteManager.getInstance().getConfigStore().getTokenManagerConfig().getProperty("shortTimeout");
                  // shortTimeout defaults to 60 when empty; a non-numeric value throws before the
                  // put, so the key is left out and the failure is ignored.
                  authInfo.put("shortLivedTokenValidity",
                      (!RUtil.isEmptyString(shortTimeout)) ? Integer.parseInt(shortTimeout) : 60);
                } catch (Exception e) {
                  // Ignore
                }
              }
            }
            // owningSystemUrl is assigned only in the portal branch, so the key appears only for
            // portal-backed token security.
            if (!RUtil.isEmptyString(owningSystemUrl)) {
              sInfo.put("owningSystemUrl", owningSystemUrl);
            }
            sInfo.put("authInfo", authInfo);
            // Return
            return sInfo;
          }
        });
        return serverInfo;
      }
    }.execute();
  }  

  private void healthCheck(final RRequest rreq) throws ServletException, IOException 
  {
    try {
      ServerMachine localhost = SiteManager.getInstance().getServerMachineManager().getServerMachineLocalHost();
      // A missing local machine record is treated the same as maintenance and yields 404.
      if (localhost == null || localhost.isUnderMaintenance())
        throw new HttpException(404,"Machine under maintenance.");
      ServiceManager serviceManager = SiteManager.getInstance().getServiceManager();
      // The site must be ready, not mid-creation, and have started its services; any failure is
      // 404, so a load balancer sees the node as down.
      if (!SiteManager.getInstance().isSiteReady() || SiteManager.getInstance().isSiteBeingCreated() || !serviceManager.haveServicesStarted()) { 
        throw new HttpException(404, "ArcGIS Server site is not ready yet");
      }
    } catch (AdminException e) {
      // Admin failures while probing the site map to the same 404 as an unready site.
      throw new HttpException(404, "ArcGIS Server site is not ready yet");
    }
    try {
      LicenseManager lMgr = SiteManager.getInstance().getLicenseManger();
      // With no license manager the license check is skipped and the check passes.
      if (lMgr != null) {
        boolean isLicenseValid= lMgr.isLicensed();
        if (!isLicenseValid)
          throw new HttpException(404, "ArcGIS Server license is not valid");
      }
    } catch (HttpException he) {
      // The license 404 is rethrown as is so its message is not replaced by the generic
      // check-failed message below.
      throw he;
    } catch (Exception ex) {
       throw new HttpException(404, "ArcGIS Server license check failed");
    }
    RView view = RView.newInstanceWithDefaultJsonUrl(RView.appFilePath("/info/healthCheck.jsp"),
        "Server Health Check");
    StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    new StaticResourceTemplate(cfg) {
      @Override
      protected Map<String, Object> requestAttributes(final JSONObject response) {
        return RUtil.toMap("healthCheckResponse", response);
      }

      @Override
      protected JSONObject doResource() {
        // Reaching the template means every check passed, so the body is just a success flag.
        return RUtil.successJson(true);
      }
    }.execute();
  }

  private void infoForServiceType(final RRequest rreq) throws ServletException, IOException 
  {
    RView view = RView.newInstanceWithDefaultJsonUrl(RView.appFilePath("/info/serviceProperties.jsp"),
        "Service Properties");
    StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    new StaticResourceTemplate(cfg) {

      @Override
      protected Map<String, Object> requestAttributes(final JSONObject response) {
        return RUtil.toMap("serviceProperties", response);
      }

      @Override
      protected JSONObject doResource() {
        JSONObject servicesPropertiesJson = ClientFactory.getServicePropertiesJsonObject();
        // The token is the service type named after the serviceproperties operation; an empty
        // token or "all" returns the whole properties object.
        String serviceType = rreq.getNamedToken("serviceproperties");
        if (!RUtil.isEmptyString(serviceType) && !serviceType.equalsIgnoreCase("all")) {
          // A single service type: return only its properties
          if (!RUtil.isEmptyString(serviceType) && servicesPropertiesJson != null) {
            JSONObject serviceTypePropertiesJson = servicesPropertiesJson
                .optJSONObject(serviceType.toLowerCase());
            return (serviceTypePropertiesJson != null) ? serviceTypePropertiesJson : new JSONObject();
          }
        } else {
          return (servicesPropertiesJson != null) ? servicesPropertiesJson : new JSONObject();
        }
        // Reached when a single type is requested but no properties object is available.
        return new JSONObject();
      }
    }.execute();
  }  
  
  private String infoCacheKey(final RRequest rreq)
  {
      // The key hashes the absolute base URL joined with the base context URL, so requests
      // arriving under different hosts or contexts get separate cached server info.
      return "rest:info_" + (RUtil.absoluteBaseUrl(rreq) + ClientUrlUtil.baseContextUrl(rreq)).hashCode();
  }
    
}
