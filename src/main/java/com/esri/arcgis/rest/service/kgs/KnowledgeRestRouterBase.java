package com.esri.arcgis.rest.service.kgs;

import com.esri.arcgis.rest.server.AGSRequest;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * A base router for Knowledge Service REST resource.
 */
public abstract class KnowledgeRestRouterBase {

  /**
   * Path fragments used in route templates; ROOT has an empty path, which pathParts turns into a
   * single empty segment.
   */
  protected enum ResourceType {
    ROOT(""),
    GRAPH("graph"),
    DATA_MODEL("dataModel"),
    EDIT("edit"),
    NAMED_TYPES("namedTypes"),
    FIELDS("fields"),
    INDEXES("indexes"),
    DOMAINS("domains"),
    SEARCH_INDEX("searchIndex"),
    JOBS("jobs"),
    CONSTRAINT_RULES("constraintRules"),
    CLIENT_DATA("clientData"),
    REPLICAS("replicas"),
    DATA_TRANSFER("dataTransfer");

    private final String resourcePath;

    ResourceType(final String resourcePath) {
      this.resourcePath = resourcePath;
    }

    public String getResourcePath() {
      return this.resourcePath;
    }
  }
  
  protected static class CommonOperationNames {
    
    public static final String ADD = "add";
    public static final String UPDATE = "update";
    public static final String DELETE = "delete";
    
    public static final String UPSERT = "upsert";
    
    public static final String FETCH = "fetch";
    
  }

  /**
   * Drops one leading slash, then splits on "/". For example, "/a/b" and "a/b" both give [a, b],
   * and "a/b/" also gives [a, b] because split drops trailing empty parts.
   */
  protected static String[] pathParts(String path) {
    String[] pathParts;
    if (path.startsWith("/")) {
      pathParts = path.substring(1).split("/");
    } else {
      pathParts = path.split("/");
    }
    return pathParts;
  }

  /**
   * Returns the first route that matches both the operation and the resource name; throws when
   * none does.
   */
  protected static RouteEntry lookupRouteFor(AGSRequest serviceRequest) {
    for (RouteEntry route : ROUTES) {
      if (route.matches(serviceRequest.getOperationName(), serviceRequest.getResourceName())) {
        return route;
      }
    }
    throw new RuntimeException("operation not implemented yet. \""
        + serviceRequest.getResourceName() + ": " + serviceRequest.getOperationName() + "\"");
  }

  protected static void addRoute(String operation, String path, final ResourceType resource) {
    RouteEntry entry = new RouteEntry(operation, path, resource);
    ROUTES.add(entry);
  }

  protected static class RouteEntry {
    public final String operation;
    private final String path;
    private final ResourceType resource;
    
    public RouteEntry(String operation, String path, ResourceType resource) {
      this.operation = operation;
      this.path = path;
      this.resource = resource;
    }

    /**
     * An operation of "*" matches any operation, and names compare ignoring case; only then is the
     * path checked.
     */
    public boolean matches(String operation, String path) {
      boolean match = false;
      if (this.operation.equalsIgnoreCase("*") 
              || this.operation.equalsIgnoreCase(operation)) {
        match = matchPath(path);
      }
      return match;
    }

    private boolean matchPath(String path) {
      String[] expectedPathParts = pathParts(this.path);
      String[] actualPathParts = pathParts(path);
      // Segment counts must be equal, so a template never matches a longer or shorter path.
      if (expectedPathParts.length != actualPathParts.length) {
        return false;
      }
      // expected segments starting with ':' match any actual segment
      for (int i = 0; i < expectedPathParts.length; i++) {
        // Literal segments compare ignoring case, so "ConstraintRules" matches "constraintRules".
        if (!expectedPathParts[i].equalsIgnoreCase(actualPathParts[i])
                && !expectedPathParts[i].startsWith(":")) {
          return false;
        }
      }
      return true;
    }

    public String getPath() {
      return path;
    }

    public ResourceType getResourceType() {
      return resource;
    }
  }


  /**
   * Shared by all subclasses and filled by their static initializers through addRoute.
   */
  protected static final Set<RouteEntry> ROUTES = new HashSet<RouteEntry>();

  protected final String serviceFolder;
  
  protected static final String CONTENT_TYPE_STREAM = "application/octet-stream";

  /**
   * Sent as an ordinary response body when a constraint rule edit does not arrive as an
   * octet-stream request.
   */
  protected static final String PBF_REQUEST_INPUT_ERROR_JSON = "{\"message\":\"Input request must be pbf stream.\"}";

  protected static final String PORTAL_TID = "PORTAL_TID";

  protected KnowledgeRestRouterBase(final String serviceFolder) {
    this.serviceFolder = serviceFolder;
  }

  /**
   * A factory method to get an input stream to the REST resource.
   * @param serviceName The name of the service.
   * @param serviceRequest The associated service request.
   * @return An input stream to the resource.
   */
  public abstract InputStream handleStreamResponse(
      final String serviceName, final AGSRequest serviceRequest);

  /**
   * A factory method to get a byte array of a JSON representation of the REST resource.
   * @param serviceName The name of the service.
   * @param serviceRequest The associated service request.
   * @return A byte array of a JSON representation of the REST resource.
   */
  public abstract byte[] handleByteResponse(
      final String serviceName, final AGSRequest serviceRequest);
}
