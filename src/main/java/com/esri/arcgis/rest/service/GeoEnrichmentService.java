/*
 * Serves one named service by turning the request into JSON parameters, environment properties and
 * a REST URI. It then reflectively loads the handler class that the type registry lists for
 * "GeoEnrichmentProvider" and calls its execute method. The JSONObject result goes back as UTF-8
 * bytes, and every failure is rethrown as a DiscoveryException.
 */
package com.esri.arcgis.rest.service;

import com.esri.arcgis.discovery.servicelib.type.TypeManager;
import com.esri.arcgis.rest.server.AGSRequest;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.AGSSchemaRequest;
import com.esri.arcgis.rest.server.AGSSchemaResponse;
import com.esri.arcgis.rest.server.AGSService;
import com.esri.arcgis.rest.server.util.ClientUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * A service of provider "GeoEnrichmentProvider": hands each request to the REST handler class that
 * the type registry names for that provider, as GeoEnrichmentServiceHandler does (public no-argument
 * constructor, execute(folderName, serviceName, requestURI, params, envProperties) → JSONObject).
 */
final class GeoEnrichmentService implements AGSService {

  private final String serviceName;

  GeoEnrichmentService(String serviceName) {
    // Rejected up front because handleRequest splits and concatenates the name.
    if (serviceName == null)
      throw new NullPointerException("serviceName");
    this.serviceName = serviceName;
  }

  public AGSResponse handleRequest(AGSRequest request) {
    String[] folderService = ClientUtil.splitServiceName(serviceName);
    // Reparsing the string form yields a new object, so putting "f" below leaves the request's
    // input untouched.
    JSONObject params = request.getOperationInput() == null ? new JSONObject()
        : new JSONObject(request.getOperationInput().toString());
    if (request.getOutputFormat() != null)
      params.put("f", request.getOutputFormat());
    JSONObject env = request.getEnvProperties() == null ? new JSONObject() : new JSONObject(request.getEnvProperties());
    String resource = ClientUtil.isEmptyString(request.getResourceName()) ? "" : "/" + request.getResourceName();
    String operation = ClientUtil.isEmptyString(request.getOperationName()) ? "" : "/" + request.getOperationName();
    // Service "A/B", resource "x" and operation "y" give
    // "rest/services/A/B/GeoenrichmentServer/x/y"; empty parts add no slash.
    String requestURI = "rest/services/" + serviceName + "/GeoenrichmentServer" + resource + operation;
    try {
      // Lookup and instantiation repeat on every request, so each call gets its own handler.
      String className = TypeManager.getTypeManager().getProviderInfo("GeoEnrichmentProvider").getRestHandlerClassName();
      Class<?> handlerClass = Class.forName(className);
      Object restHandler = handlerClass.getDeclaredConstructor().newInstance();
      Method execute = handlerClass.getMethod("execute", String.class, String.class, String.class, JSONObject.class,
          JSONObject.class);
      JSONObject result = (JSONObject)execute.invoke(restHandler, folderService[0], folderService[1], requestURI, params, env);
      // A null result fails here and the generic catch wraps it.
      return AGSResponse.newInstance(result.toString().getBytes(StandardCharsets.UTF_8), null);
    } catch (InvocationTargetException e) {
      // Unwraps the reflection wrapper so the cause is what execute itself threw.
      throw new DiscoveryException("Error handling request of service '" + serviceName + "'", e.getTargetException());
    } catch (Exception e) {
      throw new DiscoveryException("Error handling request of service '" + serviceName + "'", e);
    }
  }

  public AGSSchemaResponse getSchema(AGSSchemaRequest request) {
    return AGSSchemaResponse.newInstance(new JSONObject().toString());
  }
}
