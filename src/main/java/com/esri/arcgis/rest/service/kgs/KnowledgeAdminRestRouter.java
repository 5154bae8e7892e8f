/*
 * Handles Knowledge admin REST requests by matching the request's operation and resource against
 * routes registered in the shared static table. Only byte responses are supported. Add, update and
 * delete require an octet-stream body, which is passed to the matching constraint-rule method of
 * the admin resource. Other content types get a JSON error message instead. Any other matched
 * operation returns the service description.
 */
package com.esri.arcgis.rest.service.kgs;

import com.esri.arcgis.rest.framework.HttpException;
import com.esri.arcgis.rest.server.AGSRequest;
import com.esri.kgs.core.rest.resources.PortalUserInfo;
import com.esri.kgs.core.rest.resources.RestKnowledgeAdminServicesResource;

import jakarta.servlet.ServletInputStream;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * A router that handles all Knowledge REST Admin operations.
 */
public class KnowledgeAdminRestRouter extends KnowledgeRestRouterBase {

  static {
    // Runs once at class load and adds entries to the static ROUTES set shared by every router
    // subclass, so these routes are visible to any router's lookup.
    addRoute(CommonOperationNames.ADD, ResourceType.CONSTRAINT_RULES.getResourcePath(), ResourceType.CONSTRAINT_RULES);
    addRoute(CommonOperationNames.UPDATE, ResourceType.CONSTRAINT_RULES.getResourcePath(), ResourceType.CONSTRAINT_RULES);
    addRoute(CommonOperationNames.DELETE, ResourceType.CONSTRAINT_RULES.getResourcePath(), ResourceType.CONSTRAINT_RULES);
  }
  
  public KnowledgeAdminRestRouter(final String serviceFolder) {
    super(serviceFolder);
  }

  @Override
  public InputStream handleStreamResponse(final String serviceName, final AGSRequest serviceRequest) {
    // Stream responses are not offered by this router, so every call fails with HTTP 500.
    throw new HttpException(500, "Invalid operation.");
  }

  @Override
  public byte[] handleByteResponse(final String serviceName, final AGSRequest serviceRequest) {
    // The lookup sits outside the try block, so an unmatched route's RuntimeException propagates
    // as is rather than being wrapped as a 500.
    RouteEntry route = lookupRouteFor(serviceRequest);

    try {
      // A null content type throws at the equals call inside the try and therefore becomes a 500.
      String contentType = serviceRequest.getRequestContentType();
      PortalUserInfo portalUserInfo = KGSConnectionInfo.createPortalUserInfo(serviceRequest);
      // This resource is used only by the describe branch; each stream helper builds its own.
      RestKnowledgeAdminServicesResource ksAdminResource = new RestKnowledgeAdminServicesResource(portalUserInfo, serviceFolder);

      switch (route.operation) {
        case CommonOperationNames.ADD:
          // The comparison is exact and case-sensitive, so a value such as
          // "application/octet-stream; charset=x" takes the error branch.
          if (contentType.equals(CONTENT_TYPE_STREAM)) {
            return handleStreamAddOperations(serviceRequest, serviceName, route, portalUserInfo);
          } else {
            // The error is returned as a normal response body rather than an HTTP error, encoded
            // with the platform default charset, unlike the UTF-8 describe output.
            JSONObject jsonObject = new JSONObject(PBF_REQUEST_INPUT_ERROR_JSON);
            return jsonObject.toString().getBytes();
          }
        case CommonOperationNames.UPDATE:
            if (contentType.equals(CONTENT_TYPE_STREAM)) {
              return handleStreamUpdateOperations(serviceRequest, serviceName, route, portalUserInfo);
            } else {
              JSONObject jsonObject = new JSONObject(PBF_REQUEST_INPUT_ERROR_JSON);
              return jsonObject.toString().getBytes();
            }
          case CommonOperationNames.DELETE:
          if (contentType.equals(CONTENT_TYPE_STREAM)) {
            return handleStreamDeleteOperations(serviceRequest, serviceName, route, portalUserInfo);
          } else {
            JSONObject jsonObject = new JSONObject(PBF_REQUEST_INPUT_ERROR_JSON);
            return jsonObject.toString().getBytes();
          }
        // Reached only when the matched route carries an operation other than these three, such as
        // one another router registered in the shared set.
        default:
          return ksAdminResource.describe(PORTAL_TID, serviceName).toString().getBytes(StandardCharsets.UTF_8);
      }
    } catch (Exception ex) {
      // Wraps every failure, including the helpers' "Invalid Operation." exception, as a 500
      // carrying the exception's localized message.
      throw new HttpException(500, ex.getLocalizedMessage(), ex);
    }
  }

  private byte[] handleStreamAddOperations(AGSRequest serviceRequest, String serviceName,
      RouteEntry route, PortalUserInfo portalUserInfo) throws Exception {
    // The raw request stream goes straight to the resource, which does the reading; any route
    // resource type other than CONSTRAINT_RULES throws.
    ServletInputStream inputStream = serviceRequest.getRequestInputStream();
    RestKnowledgeAdminServicesResource ksAdminResource = new RestKnowledgeAdminServicesResource(portalUserInfo, serviceFolder);

    switch (route.getResourceType()) {
      case CONSTRAINT_RULES:
        return ksAdminResource.addConstraintRules(PORTAL_TID, serviceName, inputStream);
      default:
        throw new Exception("Invalid Operation.");
    }
  }

  private byte[] handleStreamUpdateOperations(AGSRequest serviceRequest, String serviceName,
      RouteEntry route, PortalUserInfo portalUserInfo) throws Exception {
    // Same flow as the add helper, but it calls the update method.
    ServletInputStream inputStream = serviceRequest.getRequestInputStream();
    RestKnowledgeAdminServicesResource ksAdminResource = new RestKnowledgeAdminServicesResource(portalUserInfo, serviceFolder);

    switch (route.getResourceType()) {
      case CONSTRAINT_RULES:
        return ksAdminResource.updateConstraintRules(PORTAL_TID, serviceName, inputStream);
      default:
        throw new Exception("Invalid Operation.");
    }
  }

  private byte[] handleStreamDeleteOperations(AGSRequest serviceRequest, String serviceName,
      RouteEntry route, PortalUserInfo portalUserInfo) throws Exception {
    // Same flow as the add helper, but it calls the delete method.
    ServletInputStream inputStream = serviceRequest.getRequestInputStream();
    RestKnowledgeAdminServicesResource ksAdminResource = new RestKnowledgeAdminServicesResource(portalUserInfo, serviceFolder);

    switch (route.getResourceType()) {
      case CONSTRAINT_RULES:
        return ksAdminResource.deleteConstraintRules(PORTAL_TID, serviceName, inputStream);
      default:
        throw new Exception("Invalid Operation.");
    }
  }
}
