package com.esri.arcgis.rest.server.featureserver;

import org.json.JSONObject;

/**
 * Admin operations on a feature service that a service plug-in (not the hosted engine) serves;
 * handed out by the service object through {@link ServiceHandlers}. Arguments: the publishing tools
 * URL, referer, token, sharing server token key, web GIS server trust key, user name, whether the
 * server is federated, the tenant id, the service name and the definition delta.
 */
public interface AdminFeatureServiceHandler {

  JSONObject describe(String tenantId, String serviceName);

  JSONObject addToDefinition(String gpServerUrl, String referer, String token, String sharingServerTokenKey,
      String webGISServerTrustKey, String userName, boolean isPortal, String tenantId, String serviceName,
      JSONObject delta);

  JSONObject deleteFromDefinition(String gpServerUrl, String referer, String token, String sharingServerTokenKey,
      String webGISServerTrustKey, String userName, boolean isPortal, String tenantId, String serviceName,
      JSONObject delta);

  JSONObject updateDefinition(String gpServerUrl, String referer, String token, String sharingServerTokenKey,
      String webGISServerTrustKey, String userName, boolean isPortal, String tenantId, String serviceName,
      JSONObject delta);

  JSONObject generateMapServiceDefinition(String tenantId, String serviceName);
}
