package com.esri.arcgis.rest.server.featureserver;

import org.json.JSONObject;

/**
 * Admin operations on a layer of a feature service that a service plug-in (not the hosted engine)
 * serves; handed out by the service object through {@link ServiceHandlers}. Arguments: the
 * publishing tools URL, referer, token, sharing server token key, web GIS server trust key, whether
 * the server is federated, (for updates) the server base URL, the tenant id, the service, the layer id, the definition delta and the
 * output format.
 */
public interface AdminFeatureLayerHandler {

  JSONObject describeLayer(String tenantId, String serviceName, int layerId);

  JSONObject addToDefinition(String gpServerUrl, String referer, String token, String sharingServerTokenKey,
      String webGISServerTrustKey, boolean isPortal, String tenantId, Object service, Integer layerId,
      JSONObject delta, String format);

  JSONObject deleteFromDefinition(String gpServerUrl, String referer, String token, String sharingServerTokenKey,
      String webGISServerTrustKey, boolean isPortal, String tenantId, Object service, Integer layerId,
      JSONObject delta, String format);

  JSONObject updateDefinition(String gpServerUrl, String referer, String token, String sharingServerTokenKey,
      String webGISServerTrustKey, boolean isPortal, String baseUrl, String tenantId, Object service, Integer layerId,
      JSONObject delta, String format);

  JSONObject truncate(String tenantId, String serviceName, Integer layerId, boolean attachmentOnly, boolean async,
      String format);
}
