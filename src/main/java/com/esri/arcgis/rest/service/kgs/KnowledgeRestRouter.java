/*
 * Routes each knowledge graph REST request by matching it against a static table of (operation,
 * path, resource type) routes, then calls a RestKnowledgeServiceResource or
 * RestKnowledgeServiceJobResource built for that request from the caller's portal user info.
 * handleStreamResponse serves query and search as streams, and handleByteResponse serves the
 * remaining operations as byte arrays. Path placeholders such as ":namedTypeID" are captured into
 * PathParams together with the request's output format. Within both entry points, an
 * application/octet-stream body goes to the stream overloads and other bodies to the JSON
 * overloads, and export renews the portal token before it starts.
 */
package com.esri.arcgis.rest.service.kgs;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.admin.security.SiteSecurityManager;
import com.esri.arcgis.discovery.admin.security.portal.ArcGISPortal;
import com.esri.arcgis.rest.framework.HttpException;
import com.esri.arcgis.rest.server.AGSRequest;
import com.esri.kgs.core.exception.KnowledgeServiceException;
import com.esri.kgs.core.rest.request.RestAsyncJobRequestParameters;
import com.esri.kgs.core.rest.request.RestRequestParameters;
import com.esri.kgs.core.rest.resources.PortalUserInfo;
import com.esri.kgs.core.rest.resources.RestKnowledgeServiceJobResource;
import com.esri.kgs.core.rest.resources.RestKnowledgeServiceResource;

import jakarta.servlet.ServletInputStream;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Route registration, route lookup and the serviceFolder field come from KnowledgeRestRouterBase;
 * this subclass fills the table and turns a matched route into a resource call.
 */
public class KnowledgeRestRouter extends KnowledgeRestRouterBase {

  /**
   * The folder is kept by the base class and passed to the constructor of every resource object
   * this router builds.
   */
  public KnowledgeRestRouter(String serviceFolder) {
    super(serviceFolder);
  }

  public static final String POST = "post";
  public static final String GET = "get";
  /**
   * NAMED_TYPE_ID and DOMAIN_ID must equal the placeholder names in the routes minus the leading
   * colon, because pathParamsFor stores captured segments under that stripped name.
   */
  public static final String NAMED_TYPE_ID = "namedTypeID";
  public static final String DOMAIN_ID = "domainID";
  /**
   * FORMAT is not a path placeholder; pathParamsFor seeds it from the request's output format so
   * every handler reads it the same way as a path value.
   */
  public static final String FORMAT = "format";
  public static final String TYPE_NAME = "typeName";
  public static final String REQUESTED_COUNT = "requestedCount";
  /**
   * This JSON is returned as the response body, not thrown, so callers get a normal byte result
   * holding the message instead of an HTTP error status from this class.
   */
  public static final String PBF_REQUEST_INPUT_ERROR_JSON = "{\"message\":\"Input request must be pbf stream.\"}";
  private static final String FIELDS = "/fields";
  private static final String INDEXES = "/indexes";
  /**
   * JOB_ID and REPLICA_ID match the ":jobId" and ":replicaId" placeholders in the job and replica
   * routes.
   */
  private static final String JOB_ID = "jobId";
  private static final String REPLICA_ID = "replicaId";

  /**
   * MessageFormat fills {0} with the route's operation, so an unmatched "foo" yields "Operation:
   * foo not supported.".
   */
  private static final String OPERATION_ERR_MSG = "Operation: {0} not supported.";
  /**
   * Passed as durationInMinutes to renewPortalToken before each export call.
   */
  private static final int DEFAULT_TOKEN_RENEW_DURATION_MINUTES = 120;

  static {
    // The table is filled once, at class load. An empty operation means the resource itself is
    // addressed, and such routes fall to handleDefaultOperations. The shared names "add", "update"
    // and "delete" are told apart later by the route's resource type, not by the operation string.
    addRoute("", "", ResourceType.ROOT);
    addRoute(OperationNames.QUERY, ResourceType.GRAPH.getResourcePath(), ResourceType.GRAPH);
    addRoute(OperationNames.RESERVE_OBJECTIDS, "", ResourceType.GRAPH);
    addRoute(OperationNames.APPLY_EDITS, ResourceType.GRAPH.getResourcePath(), ResourceType.GRAPH);
    addRoute(OperationNames.QUERY_DATAMODEL, "", ResourceType.DATA_MODEL);
    addRoute(OperationNames.SYNC_DATA_MODEL, "", ResourceType.DATA_MODEL);
    addRoute("add", ResourceType.NAMED_TYPES.getResourcePath(), ResourceType.NAMED_TYPES);
    // The ":namedTypeID" segment is captured by pathParamsFor and read back under NAMED_TYPE_ID.
    addRoute("update", ResourceType.NAMED_TYPES.getResourcePath() + "/:namedTypeID", ResourceType.NAMED_TYPES);
    addRoute("delete", ResourceType.NAMED_TYPES.getResourcePath() + "/:namedTypeID", ResourceType.NAMED_TYPES);
    // Fields and indexes use the same path shape for all three operations; only the registered
    // resource type (FIELDS or INDEXES) lets the stream handlers choose the right resource call.
    addRoute("add", ResourceType.NAMED_TYPES.getResourcePath() + "/:namedTypeID/fields", ResourceType.FIELDS);
    addRoute("update", ResourceType.NAMED_TYPES.getResourcePath() + "/:namedTypeID/fields", ResourceType.FIELDS);
    addRoute("delete", ResourceType.NAMED_TYPES.getResourcePath() + "/:namedTypeID/fields", ResourceType.FIELDS);
    addRoute("add", ResourceType.NAMED_TYPES.getResourcePath() + "/:namedTypeID/indexes", ResourceType.INDEXES);
    addRoute("update", ResourceType.NAMED_TYPES.getResourcePath() + "/:namedTypeID/indexes", ResourceType.INDEXES);
    addRoute("delete", ResourceType.NAMED_TYPES.getResourcePath() + "/:namedTypeID/indexes", ResourceType.INDEXES);
    addRoute("add", ResourceType.DOMAINS.getResourcePath(), ResourceType.DOMAINS);
    addRoute("update", ResourceType.DOMAINS.getResourcePath() + "/:domainID", ResourceType.DOMAINS);
    addRoute("delete", ResourceType.DOMAINS.getResourcePath() + "/:domainID", ResourceType.DOMAINS);
    addRoute("update", ResourceType.EDIT.getResourcePath(), ResourceType.EDIT);
    addRoute(OperationNames.SEARCH, ResourceType.GRAPH.getResourcePath(), ResourceType.GRAPH);
    addRoute("update", ResourceType.SEARCH_INDEX.getResourcePath(), ResourceType.SEARCH_INDEX);
    // The job routes carry the job id as a path placeholder, read by the status, results and
    // cancel handlers under JOB_ID.
    addRoute(OperationNames.STATUS, ResourceType.JOBS + "/:jobId/status", ResourceType.JOBS);
    addRoute(OperationNames.RESULTS, ResourceType.JOBS.getResourcePath() + "/:jobId/results", ResourceType.JOBS);
    addRoute(OperationNames.CANCEL, ResourceType.JOBS.getResourcePath() + "/:jobId/cancel", ResourceType.JOBS);
    // The empty-operation client data route lists keys through getClientDataKeys; upsert, delete
    // and fetch need a binary body.
    addRoute("", ResourceType.CLIENT_DATA.getResourcePath(), ResourceType.CLIENT_DATA);
    addRoute("upsert", ResourceType.CLIENT_DATA.getResourcePath(), ResourceType.CLIENT_DATA);
    addRoute("delete", ResourceType.CLIENT_DATA.getResourcePath(), ResourceType.CLIENT_DATA);
    addRoute("fetch", ResourceType.CLIENT_DATA.getResourcePath(), ResourceType.CLIENT_DATA);
    addRoute(OperationNames.CREATE, ResourceType.REPLICAS.getResourcePath(), ResourceType.REPLICAS);
    addRoute(OperationNames.UNREGISTER, ResourceType.REPLICAS.getResourcePath(), ResourceType.REPLICAS);
    addRoute(OperationNames.TRIM_CHANGE_LOG, ResourceType.REPLICAS.getResourcePath(), ResourceType.REPLICAS);
    // Synchronize needs a replica id in the path; the two empty-operation replica routes below
    // return one replica definition or the replica list, GET only.
    addRoute(OperationNames.SYNCHRONIZE, ResourceType.REPLICAS.getResourcePath() + "/:replicaId", ResourceType.REPLICAS);
    addRoute("", ResourceType.REPLICAS.getResourcePath() + "/:replicaId", ResourceType.REPLICAS);
    addRoute("", ResourceType.REPLICAS.getResourcePath(), ResourceType.REPLICAS);
    addRoute("", ResourceType.DATA_TRANSFER.getResourcePath(), ResourceType.DATA_TRANSFER);
    addRoute(OperationNames.EXPORT, ResourceType.DATA_TRANSFER.getResourcePath(), ResourceType.DATA_TRANSFER);
  }

  @Override
  public InputStream handleStreamResponse(String serviceName, AGSRequest request) {

    // Route lookup and placeholder capture run before the try block, so exceptions from them are
    // not turned into 500 by the catch below.
    RouteEntry route = lookupRouteFor(request);
    PathParams pathParams = pathParamsFor(request, route);

    try {
      JSONObject params = request.getOperationInput();
      String contentType = request.getRequestContentType();

      // The user info and resource object are built anew for every request and not kept between
      // calls.
      PortalUserInfo portalUserInfo = KGSConnectionInfo.createPortalUserInfo(request);
      RestKnowledgeServiceResource knowledgeServiceResource = new RestKnowledgeServiceResource(portalUserInfo, serviceFolder);

      String requestMethod = request.getRequestMethod();
      // The request method is compared with "post" ignoring case, so "POST" or "Post" gives true
      // and "GET" gives false; only POST requests ask for streamed results.
      boolean shouldStreamResults = POST.equalsIgnoreCase(requestMethod);
      // A binary body goes to the stream overloads unless the method is GET. A null content type
      // takes the non-binary path.
      if ("application/octet-stream".equals(contentType) && !GET.equalsIgnoreCase(requestMethod)) {
        ServletInputStream inputStream = request.getRequestInputStream();
        // Only query and search have stream handlers; any other operation reaching this method
        // gets a 404.
        switch (route.operation) {
          case OperationNames.QUERY:
            return handleQueryPostResponse(knowledgeServiceResource, serviceName, inputStream, shouldStreamResults);
          case OperationNames.SEARCH:
            return handleSearchPostResponse(knowledgeServiceResource, serviceName, inputStream, shouldStreamResults);
          default:
            throw new HttpException(404, MessageFormat.format(KnowledgeRestRouter.OPERATION_ERR_MSG, route.operation));
        }
      } else {
        switch (route.operation) {
          case OperationNames.QUERY:
            return handleQueryGetResponse(knowledgeServiceResource, pathParams, serviceName, params, shouldStreamResults);
          case OperationNames.SEARCH:
            // The operation input is re-parsed from its string form into a new JSONObject, so the
            // resource gets its own instance.
            JSONObject jsonObject = new JSONObject(params.toString());
            return handleSearchGetResponse(knowledgeServiceResource, serviceName, jsonObject, shouldStreamResults);
          default:
            throw new HttpException(404, MessageFormat.format(KnowledgeRestRouter.OPERATION_ERR_MSG, route.operation));
        }
      }
    } catch (HttpException e) {
      throw e;
    } catch (Exception ex) {
      // HttpException is rethrown first, so the 404s thrown in the switches above keep their
      // status, as in handleByteResponse.
      throw new HttpException(500, ex.getLocalizedMessage(), ex);
    }
  }

  /**
   * The GET search form passes the parsed JSON parameters; the POST form below passes the raw
   * servlet stream.
   */
  private InputStream handleSearchGetResponse(RestKnowledgeServiceResource knowledgeServiceResource, String serviceName, JSONObject jsonObject, boolean shouldStreamResults) throws KnowledgeServiceException {
    return knowledgeServiceResource.search("PORTAL_TID", serviceName, jsonObject, shouldStreamResults);
  }

  private InputStream handleSearchPostResponse(RestKnowledgeServiceResource knowledgeServiceResource, String serviceName, ServletInputStream inputStream, boolean shouldStreamResults) {
    return knowledgeServiceResource.search("PORTAL_TID", serviceName, inputStream, shouldStreamResults);
  }

  /**
   * The body stream is handed over unread; the resource is responsible for consuming it.
   */
  private InputStream handleQueryPostResponse(RestKnowledgeServiceResource ksr, String serviceName, ServletInputStream inputStream, boolean shouldStreamResults) {
    return ksr.queryGraph("PORTAL_TID", serviceName, inputStream, shouldStreamResults);
  }

  /**
   * Only this GET form passes the output format on to queryGraph; the binary POST form does not
   * take one.
   */
  private InputStream handleQueryGetResponse(RestKnowledgeServiceResource ksr, PathParams pathParams, String serviceName, JSONObject params, boolean shouldStreamResults) throws Exception {
    String format = pathParams.getString(KnowledgeRestRouter.FORMAT);
    JSONObject jsonParams = new JSONObject(params.toString());
    return ksr.queryGraph("PORTAL_TID", serviceName, jsonParams, format, shouldStreamResults);
  }

  /**
   * Serves every operation other than query and search, returning a byte array. Cases that break
   * leave their result in bs, while applyEdits and the job operations return straight away.
   */
  @Override
  public byte[] handleByteResponse(String serviceName, AGSRequest request) {
    byte[] bs;
    RouteEntry route = lookupRouteFor(request);
    PathParams pathParams = pathParamsFor(request, route);
    try {
      // The format is read once and reused by the data model query, the job handlers and the
      // default operations.
      String format = pathParams.getString(FORMAT);
      String contentType = request.getRequestContentType();

      PortalUserInfo portalUserInfo = KGSConnectionInfo.createPortalUserInfo(request);
      RestKnowledgeServiceResource knowledgeServiceResource = new RestKnowledgeServiceResource(portalUserInfo, serviceFolder);

      switch (route.operation) {
        case OperationNames.QUERY_DATAMODEL:
          bs = knowledgeServiceResource.queryDataModel("PORTAL_TID", serviceName, format);
          break;
        case OperationNames.RESERVE_OBJECTIDS:
          JSONObject params = request.getOperationInput();
          // typeName is taken via toString, while getInt in org.json throws when requestedCount is
          // missing or not numeric; that exception becomes a 500 in the catch below.
          String collectionName = params.get(TYPE_NAME).toString();
          Integer requestedCount = params.getInt(REQUESTED_COUNT);
          bs = knowledgeServiceResource.reserveObjectIDs("PORTAL_TID", serviceName,
              collectionName, requestedCount);
          break;
        case OperationNames.APPLY_EDITS:
          // applyEdits only runs for a binary body on a GRAPH route; any other combination returns
          // the error JSON bytes instead of raising an HTTP error.
          if (contentType.equals("application/octet-stream")) {
            ServletInputStream inputStream = request.getRequestInputStream();
            if (route.getResourceType() != ResourceType.GRAPH) {
              JSONObject jsonObject = new JSONObject(PBF_REQUEST_INPUT_ERROR_JSON);
              return jsonObject.toString().getBytes();
            }
            return knowledgeServiceResource.applyEdits("PORTAL_TID", serviceName, inputStream);
          } else {
            JSONObject jsonObject = new JSONObject(PBF_REQUEST_INPUT_ERROR_JSON);
            return jsonObject.toString().getBytes();
          }
        case OperationNames.SYNC_DATA_MODEL:
          // syncDataModel always goes through the async handler, which reads the raw body stream
          // whatever the content type.
          bs = handleAsyncOperations(request, serviceName, route, pathParams, knowledgeServiceResource);
          break;
        case OperationNames.EXPORT:
        case "add":
        case "update":
        case "delete":
        case "upsert":
        case "fetch":
        case OperationNames.CREATE:
        case OperationNames.UNREGISTER:
        case OperationNames.TRIM_CHANGE_LOG:
        case OperationNames.SYNCHRONIZE:
          // These operations share one dispatch rule: a binary body selects the stream handlers,
          // anything else the JSON-parameter handlers, which accept only create, export and
          // unregister.
          bs = contentType.equals("application/octet-stream") ?
              handlePBFInputOperations(request, serviceName, pathParams, route, knowledgeServiceResource) :
              handleJSONParamOperations(request, serviceName, pathParams, route, knowledgeServiceResource);
          break;
        // The job operations build a job resource from the same user info instead of using the
        // knowledge service resource built above.
        case OperationNames.STATUS:
          return handleJobStatusOperation(request, serviceName, pathParams, route, portalUserInfo, format);
        case OperationNames.RESULTS:
          return handleJobResultsOperation(pathParams, route, portalUserInfo, format);
        case OperationNames.CANCEL:
          return handleJobCancelOperation(pathParams, route, portalUserInfo, format);
        default:
          // Operations with no case above, mainly the empty-operation routes such as root, client
          // data and replicas, end here.
          bs = handleDefaultOperations(request, serviceName, pathParams, route, knowledgeServiceResource, format);
          break;
      }
      return bs;

    } catch (HttpException e) {
      throw e;
    } catch (Exception e) {
      throw new HttpException(500, e.getLocalizedMessage(), e);
    }
  }

  /**
   * Chooses the stream-based call for a binary body. "add" stores its result in bs; the other
   * cases return directly, and unknown operations get a 404.
   */
  private byte[] handlePBFInputOperations(AGSRequest request,
                                          String serviceName,
                                          PathParams pathParams,
                                          RouteEntry route,
                                          RestKnowledgeServiceResource ksResource) throws Exception {
    byte[] bs;
    switch (route.operation) {
      case "add":
        bs = handleStreamAddOperations(request, serviceName, pathParams, route, ksResource);
        break;
      case "update":
        return handleStreamUpdateOperations(request, serviceName, pathParams, route, ksResource);
      case "delete":
        return handleStreamDeleteOperations(request, serviceName, pathParams, route, ksResource);
      case "upsert":
        return handleStreamUpsertOperations(request, serviceName, route, ksResource);
      case "fetch":
        return handleStreamFetchOperations(request, serviceName, route, ksResource);
      case OperationNames.CREATE:
      case OperationNames.TRIM_CHANGE_LOG:
      case OperationNames.SYNCHRONIZE:
      case OperationNames.EXPORT:
        // These replica and export operations share the async handler, which builds
        // RestRequestParameters and forwards the raw body.
        return handleAsyncOperations(request, serviceName, route, pathParams, ksResource);
      case OperationNames.UNREGISTER:
        // Unregister with a binary body skips RestRequestParameters and passes only the service
        // name and the stream.
        return ksResource.unregisterReplica("PORTAL_TID", serviceName,
            request.getRequestInputStream());
      default:
        throw new HttpException(404, MessageFormat.format(KnowledgeRestRouter.OPERATION_ERR_MSG, route.operation));
    }
    return bs;
  }

  /**
   * Handles non-binary bodies by copying the operation input into a new JSONObject. Only create,
   * export and unregister are served; every other operation, including add, update, delete,
   * trimChangeLog and synchronize, receives the error JSON bytes.
   */
  private byte[] handleJSONParamOperations(AGSRequest request,
                                           String serviceName,
                                           PathParams pathParams,
                                           RouteEntry route,
                                           RestKnowledgeServiceResource ksResource) throws Exception {
    String format = pathParams.getString(FORMAT);

    // The parameters carry the request context URL, the originally configured service type, the
    // service name and the output format into the resource call.
    RestRequestParameters restRequestParams = RestRequestParameters.newBuilder()
        .withRequestContextUrl(request.getRequestContextUrl())
        .withServiceType(request.getOrginalRequestCfgType())
        .withServiceName(serviceName)
        .withFormat(format).build();

    switch (route.operation) {
      case OperationNames.CREATE:
        return ksResource.createReplica("PORTAL_TID", restRequestParams,
            new JSONObject(request.getOperationInput().toString()));
      case OperationNames.EXPORT:
        // Token renewal runs first; if it throws, for example when no portal client is available,
        // export is never called and the error becomes a 500.
        renewPortalToken(DEFAULT_TOKEN_RENEW_DURATION_MINUTES, request);
        return ksResource.export("PORTAL_TID", restRequestParams,
            new JSONObject(request.getOperationInput().toString()),
            request.getEnvProperties());
      case OperationNames.UNREGISTER:
        return ksResource.unregisterReplica("PORTAL_TID", restRequestParams,
            new JSONObject(request.getOperationInput().toString()));
      default:
        return new JSONObject(PBF_REQUEST_INPUT_ERROR_JSON).toString().getBytes();
    }
  }

  /**
   * Builds full request parameters, including the context URL and service type, plus the job id
   * from the path, then asks the job resource for the status.
   */
  private byte[] handleJobStatusOperation(AGSRequest request,
                                          String folderAndServiceName,
                                          PathParams pathParams,
                                          RouteEntry route,
                                          PortalUserInfo portalUserInfo,
                                          String format) throws Exception {

    RestRequestParameters restRequestParameters = RestRequestParameters.newBuilder()
        .withRequestContextUrl(request.getRequestContextUrl())
        .withServiceType(request.getOrginalRequestCfgType())
        .withServiceName(folderAndServiceName)
        .withFormat(format).build();

    RestAsyncJobRequestParameters restAsyncJobRequestParameters = RestAsyncJobRequestParameters.newBuilder()
        .withJobId(pathParams.getString(JOB_ID))
        .withRestRequestParameters(restRequestParameters).build();

    RestKnowledgeServiceJobResource knowledgeServiceJobResource = new RestKnowledgeServiceJobResource(portalUserInfo, serviceFolder);
    // Only JOBS routes are registered with status, results and cancel, so this guard reports any
    // other resource type as a 404.
    if (route.getResourceType().equals(ResourceType.JOBS)) {
      return knowledgeServiceJobResource.getJobStatus(restAsyncJobRequestParameters);
    }
    throw new HttpException(404, "Status Operation on unsupported resource type");
  }

  /**
   * Results and cancel build request parameters holding only the format, with the job id from the
   * ":jobId" placeholder.
   */
  private byte[] handleJobResultsOperation(PathParams pathParams,
                                           RouteEntry route,
                                           PortalUserInfo portalUserInfo,
                                           String format) throws Exception {

    RestKnowledgeServiceJobResource knowledgeServiceJobResource = new RestKnowledgeServiceJobResource(portalUserInfo, serviceFolder);

    RestRequestParameters restRequestParameters = RestRequestParameters.newBuilder()
        .withFormat(format).build();
    RestAsyncJobRequestParameters restAsyncJobRequestParameters = RestAsyncJobRequestParameters.newBuilder()
        .withJobId(pathParams.getString(JOB_ID))
        .withRestRequestParameters(restRequestParameters).build();

    if (route.getResourceType().equals(ResourceType.JOBS)) {
      return knowledgeServiceJobResource.getJobResults(restAsyncJobRequestParameters);
    }
    throw new HttpException(404, "Results Operation on unsupported resource type");
  }

  private byte[] handleJobCancelOperation(PathParams pathParams,
                                          RouteEntry route,
                                          PortalUserInfo portalUserInfo,
                                          String format) throws Exception {
    RestKnowledgeServiceJobResource knowledgeServiceJobResource = new RestKnowledgeServiceJobResource(portalUserInfo, serviceFolder);

    RestRequestParameters restRequestParameters = RestRequestParameters.newBuilder()
        .withFormat(format).build();
    RestAsyncJobRequestParameters restAsyncJobRequestParameters = RestAsyncJobRequestParameters.newBuilder()
        .withJobId(pathParams.getString(JOB_ID))
        .withRestRequestParameters(restRequestParameters).build();

    if (route.getResourceType().equals(ResourceType.JOBS)) {
      return knowledgeServiceJobResource.cancelJob(restAsyncJobRequestParameters);
    }
    throw new HttpException(404, "Cancel Operation on unsupported resource type");
  }


  /**
   * Adds by resource type. Fields and indexes are added to the named type given by the
   * ":namedTypeID" placeholder, while domains and named types are described by the body alone.
   */
  private byte[] handleStreamAddOperations(AGSRequest request, String serviceName, PathParams pathParams, RouteEntry route, RestKnowledgeServiceResource ksResource) {
    ServletInputStream inputStream = request.getRequestInputStream();
    switch (route.getResourceType()) {
      case FIELDS:
        return ksResource.addField("PORTAL_TID", serviceName, pathParams.getString(NAMED_TYPE_ID), inputStream);
      case INDEXES:
        return ksResource.addIndex("PORTAL_TID", serviceName, pathParams.getString(NAMED_TYPE_ID), inputStream);
      case DOMAINS:
        return ksResource.addDomain("PORTAL_TID", serviceName, inputStream);
      case NAMED_TYPES:
        return ksResource.addNamedType("PORTAL_TID", serviceName, inputStream);
      default:
        throw new HttpException(404, MessageFormat.format(KnowledgeRestRouter.OPERATION_ERR_MSG, route.operation));
    }
  }

  /**
   * Only FIELDS, DOMAINS, NAMED_TYPES and SEARCH_INDEX are served; any other resource type on an
   * update route gets a 404. Domains are identified by DOMAIN_ID and the other id-bearing cases by
   * NAMED_TYPE_ID.
   */
  private byte[] handleStreamUpdateOperations(AGSRequest request, String serviceName, PathParams pathParams, RouteEntry route, RestKnowledgeServiceResource ksResource) {
    ServletInputStream inputStream = request.getRequestInputStream();
    switch (route.getResourceType()) {
      case FIELDS:
        return ksResource.updateField("PORTAL_TID", serviceName, pathParams.getString(NAMED_TYPE_ID), inputStream);
      case DOMAINS:
        return ksResource.updateDomain("PORTAL_TID", serviceName, pathParams.getString(DOMAIN_ID), inputStream);
      case NAMED_TYPES:
        return ksResource.updateNamedType("PORTAL_TID", serviceName, pathParams.getString(NAMED_TYPE_ID), inputStream);
      case SEARCH_INDEX:
        return ksResource.updateSearchIndex("PORTAL_TID", serviceName, inputStream);
      default:
        throw new HttpException(404, MessageFormat.format(KnowledgeRestRouter.OPERATION_ERR_MSG, route.operation));
    }
  }

  /**
   * Named types are deleted by their path id alone, while the other resource types also pass the
   * body stream to the resource.
   */
  private byte[] handleStreamDeleteOperations(AGSRequest request, String serviceName, PathParams pathParams, RouteEntry route, RestKnowledgeServiceResource ksResource) {
    ServletInputStream inputStream = request.getRequestInputStream();
    switch (route.getResourceType()) {
      case FIELDS:
        return ksResource.deleteField("PORTAL_TID", serviceName, pathParams.getString(NAMED_TYPE_ID), inputStream);
      case INDEXES:
        return ksResource.deleteIndex("PORTAL_TID", serviceName, pathParams.getString(NAMED_TYPE_ID), inputStream);
      case DOMAINS:
        return ksResource.deleteDomain("PORTAL_TID", serviceName, pathParams.getString(DOMAIN_ID), inputStream);
      case NAMED_TYPES:
        return ksResource.deleteNamedType("PORTAL_TID", serviceName, pathParams.getString(NAMED_TYPE_ID));
      case CLIENT_DATA:
        return ksResource.deleteClientData("PORTAL_TID", serviceName, inputStream);
      default:
        throw new HttpException(404, MessageFormat.format(KnowledgeRestRouter.OPERATION_ERR_MSG, route.operation));
    }
  }

  /**
   * Upsert and fetch are registered only for client data, so any other resource type gets a 404.
   */
  private byte[] handleStreamUpsertOperations(AGSRequest request, String serviceName, RouteEntry route, RestKnowledgeServiceResource ksResource) {
    ServletInputStream inputStream = request.getRequestInputStream();
    switch (route.getResourceType()) {
      case CLIENT_DATA:
        return ksResource.upsertClientData("PORTAL_TID", serviceName, inputStream);
      default:
        throw new HttpException(404, MessageFormat.format(KnowledgeRestRouter.OPERATION_ERR_MSG, route.operation));
    }
  }

  private byte[] handleStreamFetchOperations(AGSRequest request, String serviceName, RouteEntry route, RestKnowledgeServiceResource ksResource) {
    ServletInputStream inputStream = request.getRequestInputStream();
    switch (route.getResourceType()) {
      case CLIENT_DATA:
        return ksResource.fetchClientData("PORTAL_TID", serviceName, inputStream);
      default:
        throw new HttpException(404, MessageFormat.format(KnowledgeRestRouter.OPERATION_ERR_MSG, route.operation));
    }
  }

  /**
   * Builds the same request parameters as the JSON path but passes the raw request stream, so the
   * resource reads the binary body itself.
   */
  private byte[] handleAsyncOperations(AGSRequest request, String serviceName, RouteEntry route, PathParams pathParams, RestKnowledgeServiceResource ksResource) throws Exception {
    String format = pathParams.getString(FORMAT);
    RestRequestParameters restRequestParams = RestRequestParameters.newBuilder()
        .withRequestContextUrl(request.getRequestContextUrl())
        .withServiceType(request.getOrginalRequestCfgType())
        .withServiceName(serviceName)
        .withFormat(format).build();
    switch (route.operation) {
      case OperationNames.SYNC_DATA_MODEL:
        return ksResource.syncDataModel("PORTAL_TID", restRequestParams, request.getRequestInputStream());
      case OperationNames.CREATE:
        return ksResource.createReplica("PORTAL_TID", restRequestParams, request.getRequestInputStream());
      case OperationNames.TRIM_CHANGE_LOG:
        return ksResource.trimChangeLog("PORTAL_TID", restRequestParams, request.getRequestInputStream());
      case OperationNames.SYNCHRONIZE:
        // The replica id comes from the ":replicaId" placeholder and is null when the request path
        // did not fill that segment.
        return ksResource.synchronizeReplica("PORTAL_TID", restRequestParams, pathParams.getString(KnowledgeRestRouter.REPLICA_ID), request.getRequestInputStream());
      case OperationNames.EXPORT:
        renewPortalToken(DEFAULT_TOKEN_RENEW_DURATION_MINUTES, request);
        return ksResource.export("PORTAL_TID", restRequestParams, request.getRequestInputStream(), request.getEnvProperties());
      default:
        throw new HttpException(404, MessageFormat.format(KnowledgeRestRouter.OPERATION_ERR_MSG, route.operation));
    }
  }

  /**
   * Resolution order: an empty operation on client data lists the keys, any replicas route is GET
   * only, and everything else, such as the root or data transfer, returns the service description
   * encoded as UTF-8.
   */
  private byte[] handleDefaultOperations(AGSRequest request, String serviceName, PathParams pathParams, RouteEntry route, RestKnowledgeServiceResource ksResource, String format) throws Exception {

    if (route.getResourceType().equals(ResourceType.CLIENT_DATA) && route.operation.equalsIgnoreCase("")) {
      return ksResource.getClientDataKeys("PORTAL_TID", serviceName, format);
    } else if (route.getResourceType().equals(ResourceType.REPLICAS)) {
      enforceGETOnly(request);
      // A replica id exists only when the matched route had ":replicaId" and the request supplied
      // that segment; with one, the single definition is returned, otherwise the whole list.
      return pathParams.getString(REPLICA_ID) != null ?
          ksResource.replicaDefinition("PORTAL_TID", serviceName, pathParams.getString(REPLICA_ID)) :
          ksResource.replicas("PORTAL_TID", serviceName, format);
    } else {
      return ksResource.describe("PORTAL_TID", serviceName).toString().getBytes(StandardCharsets.UTF_8);
    }
  }


  /**
   * The method is compared ignoring case, so "GET" and "get" pass, while POST gets a 501.
   */
  private void enforceGETOnly(AGSRequest request) {
    if (!request.getRequestMethod().equalsIgnoreCase("get")) {
      throw new HttpException(501, "Operation only supports GET.");
    }
  }

  /**
   * Captures placeholders by walking the route path and the request path segment by segment. For
   * example, a route "X/:domainID" against request "X/D1" stores domainID=D1 next to the format.
   * If the segment counts differ, only the format is stored and placeholder lookups return null.
   */
  private PathParams pathParamsFor(AGSRequest request, RouteEntry route) {
    Map<String, String> pathParams = new HashMap<>();
    pathParams.put(FORMAT, request.getOutputFormat());

    String[] thisPathParts = pathParts(route.getPath());
    String[] pathParts = pathParts(request.getResourceName());

    if (thisPathParts.length == pathParts.length) {

      for (int i = 0; i < thisPathParts.length; i++) {
        // A segment is captured only when it starts with ':' and differs from the request segment
        // ignoring case, so a request segment spelled like the placeholder itself is not stored.
        if (!thisPathParts[i].equalsIgnoreCase(pathParts[i]) && thisPathParts[i].startsWith(":")) {
          pathParams.put(thisPathParts[i].substring(1), pathParts[i]);
        }
      }
    }
    return new PathParams(pathParams);
  }

  /**
   * Looks up the site's security configuration, gets its portal client and renews the caller's
   * token for the given number of minutes. Without a portal client it throws AdminException with
   * NOT_FEDERATED_SERVER instead of renewing.
   */
  private static void renewPortalToken(
      long durationInMinutes,
      AGSRequest request
  ) throws Exception {
    //Get the portal registration and its associated security configuration
    SiteSecurityManager siteSecurityManager = SiteManager.getInstance().getSecurityManager();
    SecurityConfig securityConfig = siteSecurityManager.getSecurityConfig();
    //Get a connection to the portal
    ArcGISPortal portalClient = ArcGISPortal.getArcGISPortal(securityConfig);
    if (null == portalClient) {
      throw new AdminException(AgsadminLogCode.NOT_FEDERATED_SERVER);
    }

    // The environment properties are parsed as JSON; optString returns an empty string for a
    // missing "token" or "referer" key, and the renewal is still attempted with those values.
    JSONObject environmentJO = new JSONObject(request.getEnvProperties());
    String portalToken = environmentJO.optString("token");
    String referrer = environmentJO.optString("referer");
    //Renew the token
    portalClient.renewToken(durationInMinutes, portalToken, referrer);
  }

  /**
   * Read-only view over the captured values; getString returns null for any key that was not
   * captured, such as a placeholder absent from the matched route.
   */
  private static class PathParams {
    private final Map<String, String> params;

    public PathParams(Map<String, String> pathParams) {
      this.params = pathParams;
    }

    public String getString(String key) {
      return params.get(key);
    }
  }

  /**
   * These strings are matched case-sensitively by the switch statements against route.operation,
   * so they must equal the names passed to addRoute exactly.
   */
  private static class OperationNames extends CommonOperationNames {
    static final String QUERY = "query";
    static final String RESERVE_OBJECTIDS = "reserveObjectIds";
    static final String QUERY_DATAMODEL = "queryDataModel";
    static final String APPLY_EDITS = "applyEdits";
    static final String SEARCH = "search";
    static final String SYNC_DATA_MODEL = "syncDataModel";
    static final String STATUS = "status";
    static final String RESULTS = "results";
    static final String CANCEL = "cancel";
    static final String CREATE = "create";
    static final String UNREGISTER = "unregister";
    static final String TRIM_CHANGE_LOG = "trimChangeLog";
    static final String SYNCHRONIZE = "synchronize";
    static final String EXPORT = "export";
  }
}
