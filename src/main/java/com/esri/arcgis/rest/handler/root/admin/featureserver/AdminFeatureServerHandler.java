/*
 * Serves the admin REST resource for a feature service and its layers. service() reads the folder,
 * service and type tokens from the request route and records received, failed and response-time
 * statistics under a per-service logger. It then dispatches either to a named operation or to a
 * plain description of the whole service or of one layer. Each operation builds an admin view and
 * hands its work to an OperationTemplate or StaticResourceTemplate subclass: doOperation or
 * doResource produces the result, and requestAttributes exposes it to the JSP. Most operations
 * choose a back end from FeatureServiceClient.isSDSService(): the AdminFeature*Resource classes
 * when it is true, or handlers taken from the running service when it is false. The three
 * definition edits share a delta built by serviceDefDeltaFromParams, write an audit entry on
 * success, and clear the REST caches through clearRestCache afterwards.
 */
package com.esri.arcgis.rest.handler.root.admin.featureserver;

import com.esri.arcgis.discovery.GISServiceTypes;
import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.client.AdminClientException;
import com.esri.arcgis.discovery.admin.logs.audit.AuditMessage;
import com.esri.arcgis.discovery.admin.logs.audit.ServerAuditImpl;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.discovery.admin.system.handlers.RestConfigManager;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.statistics.StatLogCode;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;
import com.esri.arcgis.rest.framework.Breadcrumb;
import com.esri.arcgis.rest.framework.HttpException;
import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.RView;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.ClientRequestParser;
import com.esri.arcgis.rest.handler.root.admin.AdminUtil;
import com.esri.arcgis.rest.handler.templates.OperationTemplate;
import com.esri.arcgis.rest.handler.templates.StaticResourceTemplate;
import com.esri.arcgis.rest.handler.util.ClientAppUtil;
import com.esri.arcgis.rest.server.AGSConnectorFactory;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.AGSService;
import com.esri.arcgis.rest.server.ags.AGSInput;
import com.esri.arcgis.rest.server.cache.CacheFactory;
import com.esri.arcgis.rest.server.featureserver.AdminFeatureLayerHandler;
import com.esri.arcgis.rest.server.featureserver.AdminFeatureServiceHandler;
import com.esri.arcgis.rest.server.featureserver.FeatureServiceClient;
import com.esri.arcgis.rest.server.featureserver.ServiceHandlers;
import com.esri.arcgis.rest.server.util.ClientUtil;
import com.esri.arcgis.rest.service.sds.ServerConnectionInfo;
import com.esri.sds.core.AdminFeatureLayerResource;
import com.esri.sds.core.AdminFeatureServiceResource;
import com.esri.sds.core.Initializer;
import com.google.gson.JsonObject;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds only two instance fields, the site's service manager and an admin logger, and every
 * request handled by this instance shares both. All other per-request state lives in locals, in
 * the RRequest, and in the anonymous template subclasses each operation creates.
 */
public class AdminFeatureServerHandler implements RHandler {

	/**
	 * Service path handed to every ServerConnectionInfo built here. deleteFromDefinition and
	 * addToDefinition also pass the same literal path to getServiceURL to build their GP server
	 * URL.
	 */
	public static final String SERVICE_TOOLS = "/System/PublishingTools/GPServer";

	/**
	 * Set once in the constructor. updateDefinition uses it to stop the service before applying a
	 * delta and to start it again afterwards.
	 */
	private ServiceManager serviceMgr;
	
	/**
	 * Passed unchanged as the leading identifier argument to every back-end call and to
	 * Initializer.getService. Its text is simply the constant's own name.
	 */
	public static final String PORTAL_TID = "PORTAL_TID";

    /**
     * Admin logger that receives the AUDIT entries from the three definition edits. The anonymous
     * template classes inside the operation methods resolve logger to this field, not to the local
     * logger that service() declares.
     */
    private Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(),
    													 PathFinder.getEtcDir(false),
                                                         PathFinder.getDefaultStatsDir());
	
	/**
	 * Construction fails with an unchecked exception when the site cannot be reached, so an
	 * instance never exists without a service manager.
	 */
	public AdminFeatureServerHandler() {
		try {
			serviceMgr = SiteManager.getInstance().getServiceManager();
		} catch (AdminException ae) {
			throw new RuntimeException("Unable to access site", ae);
		}
	}

	@Override
	public void service(final RRequest rreq) throws IOException,
			ServletException {
		String folderName = rreq.getNamedToken("folderName");
		String serviceName = rreq.getNamedToken("serviceName");
		String serviceType = rreq.getNamedToken("serviceType");
	
		// serviceName may carry a folder prefix. The part after the first slash is used when there
		// is one, otherwise the whole string. For example, "Hydro/Rivers" contributes "Rivers",
		// which is combined with folderName into the statistics key.
		String[] split = serviceName.split("/");
		String fqsn = ServiceNameBuilder.buildClassicFQServiceName(folderName, split.length > 1 ? split[1] : split[0],
			  "FeatureServer");
	    // This local logger shadows the admin field for the rest of service(), so the request
	    // statistics are filed under this service's name.
	    Logger logger = LoggerFactory.getLogger(fqsn, PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false),
                PathFinder.getDefaultStatsDir());
	    logger.stat(StatLogCode.REQUEST_RECEIVED, fqsn);
        // The start time is taken after REQUEST_RECEIVED is logged. The finally block converts the
        // elapsed milliseconds to seconds; 1500 ms is logged as 1.5.
        long startTime = System.currentTimeMillis();
        try {
			String operation = rreq.getNamedToken(RRequest.OPERATION_TOKEN);
			// A null operation token means the request addresses the resource itself. That request
			// skips the read-only check and the dispatch and goes straight to the layer or service
			// description.
			if (operation != null) {			
				// When the server disallows editing, the six listed operations are refused with
				// 403 before any dispatch. refresh, status and cleanupChangeTracking are not in
				// the list and still run.
				if (!ClientAppUtil.isEditingAllowedForServer()) {
					if (rreq.isOperationInList(new String[] {"deleteFeatures", "addToDefinition",
							"deleteFromDefinition", "updateDefinition", "generateMapServiceDefinition", "truncate"})) {
						throw new HttpException(HttpServletResponse.SC_FORBIDDEN,
													"Server is in Read-only mode with service editing disabled");
					}
				}
				
				// Each matched case returns at once. An operation name that matches no case falls
				// through to the layer or service description below, exactly as if no operation
				// had been given.
				switch (operation) {
				case "refresh":
					refresh(rreq, folderName, serviceName, serviceType);
					return;
				case "status":
					status(rreq, serviceName, serviceType);
					return;
				case "deleteFeatures":
					deleteFeatures(rreq, serviceName);
					return;
				case "addToDefinition":
					addToDefinition(rreq, serviceName);
					return;
				case "deleteFromDefinition":
					deleteFromDefinition(rreq, serviceName);
					return;
				case "updateDefinition":
					updateDefinition(rreq, serviceName);
					return;
				case "generateMapServiceDefinition":
					generateMapServiceDefinition(rreq, serviceName);
					return;
				case "truncate":
					truncate(rreq, serviceName);
					return;
				case "cleanupChangeTracking":
					cleanupChangeTracking(rreq,serviceName);
					return;
				}		
			}
			// A non-empty layerId token addresses a single layer; an absent or empty one addresses
			// the whole service.
			if (!ClientUtil.isEmptyString(rreq.getNamedToken("layerId"))) {
				featureLayer(rreq, serviceName);
			} else {
				featureService(rreq, serviceName);
			}
		 logger.stat(StatLogCode.SUCCESS, fqsn);	
        }
        catch (Exception e)
        {
        	 // The failure statistic is written before the exception propagates. Rethrowing the
        	 // same variable keeps its exact type, and Java's precise rethrow lets it pass the
        	 // IOException/ServletException throws clause.
        	 logger.stat(StatLogCode.FAILED, fqsn);	
        	 throw e;
        }
        finally
        {
        	// Runs on success, failure and early return alike, so every dispatched request gets a
        	// response-time entry.
        	long stopTime = System.currentTimeMillis();
            logger.stat(StatLogCode.RESPONSE_TIME, fqsn, (stopTime-startTime)/1000.0);
        }
	}
	
	/**
	 * Only services for which isSDSService() is true support this cleanup. Any other service gets
	 * a not-found HttpException, and the catch below then converts every failure, including that
	 * one, into an HttpException built from the message.
	 */
	private void cleanupChangeTracking(final RRequest rreq, final String serviceName) throws ServletException, IOException {
		final FeatureServiceClient featureServiceClient = new FeatureServiceClient(serviceName);
		RView view = AdminUtil.newAdminView(ClientAppUtil.clientFilePath("/featureserver/cleanupChangeTracking.jsp"), "Cleanup Change Tracking");
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		// Limits the operation to POST requests.
		cfg.postOnly(true);
		cfg.paramsErrorMessage("Unable to perform Cleanup Change Tracking operation");
		cfg.executionErrorMessage("Error performing Cleanup Change Tracking operation");

		new OperationTemplate(cfg) {
			@Override
			protected AGSResponse doOperation(JSONObject params) {
				try {
					AGSInput agsInput = ClientAppUtil.createAGSInput(rreq, null, false);
					// optString returns an empty string for a missing key. An absent referer,
					// token or trust key therefore reaches the back end as "" rather than null.
					JSONObject envProperties = new JSONObject(agsInput.getEnvProperties());							
					ServerConnectionInfo serverConnectionInfo =
						new ServerConnectionInfo(agsInput, SERVICE_TOOLS);
					boolean isSDSService = featureServiceClient.isSDSService();												
					if (isSDSService) {
						AdminFeatureServiceResource adminFeatureServiceResource =
								new AdminFeatureServiceResource();
						JSONObject response = adminFeatureServiceResource.cleanupChangeTracking(serverConnectionInfo.getGpServerUrl(), 
																				  envProperties.optString("referer"),
																				  envProperties.optString("token"), 
																				  envProperties.optString("sharingServerTokenKey"),																		  
																				  envProperties.optString("webGISServerTrustKey"), 
																				  serverConnectionInfo.getUserName(), 
																				  serverConnectionInfo.isPortal(), 
																				  envProperties.optString("privileges"), 
																				  serverConnectionInfo.getBaseUrl(),
																				  params.optBoolean("async"),
																				  PORTAL_TID, 
																				  serviceName,
																				  params.optString("layers", null),
																				  params.has("retentionPeriod") ? Long.valueOf(params.getLong("retentionPeriod")) : null,
																				  params.optString("retentionPeriodUnits", null),
																				  params.has("minServerGen") ? Long.valueOf(params.getLong("minServerGen")) : null,
																				  params.has("replicaId") ? Integer.valueOf(params.getInt("replicaId")) : null);
						// The back end's JSON is serialised as UTF-8 bytes; the second argument to
						// newInstance is null.
						return AGSResponse.newInstance(response.toString().getBytes("UTF-8"), null);
					} else {
						throw new HttpException(HttpServletResponse.SC_NOT_FOUND, "not found");			
					}
				} catch (Exception e) {
					throw new HttpException(e.getMessage());
				}
			}

			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response) {				
				// The JSP reads the response JSON under the key cleanupResponse.
				return RUtil.toMap("cleanupResponse", response.toResponseJson());
			}
		}.execute();
	}

	/**
	 * Clears the connector's cache for this service and reports success JSON. A failure is
	 * returned as error JSON instead of being thrown, so the view still renders.
	 */
	protected void refresh(final RRequest rreq, final String folderName,
			final String serviceName, final String serviceType) throws ServletException, IOException {
		FeatureServiceClient featureServiceClient = new FeatureServiceClient(serviceName);
		// Renames the layer breadcrumb when the request targets a layer; for a service-level
		// refresh it does nothing.
		optionalLayerBreadcrumb(rreq, featureServiceClient);

		RView view = AdminUtil.newAdminView(
				ClientAppUtil.clientFilePath("/featureserver/json.jsp"),
				"Refresh");
		StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);

		new StaticResourceTemplate(cfg) {
			@Override
			protected JSONObject doResource() {
				try {
					AGSConnectorFactory.getConnector().clearServiceCache(
							folderName, serviceName, serviceType);
					return RUtil.successJson(true);
				} catch (Exception e) {
					return RUtil.errorJson(new HttpException(
							"Unable to clear cache for " + serviceName, e), rreq);
				}
			}

			@Override
			protected Map<String, Object> requestAttributes(JSONObject response) {
				return RUtil.toMap("json", response);
			}
		}.execute();
	}

	/**
	 * Stops the service, applies the delta through one of four calls (layer or service, each with
	 * an SDS and a handler variant), writes an audit entry, and restarts the service in finally. A
	 * maintainer adding a step must keep it between the stop and the finally, so the restart still
	 * follows.
	 */
	@SuppressWarnings("deprecation")
	private void updateDefinition(final RRequest rreq, final String serviceName)
			throws ServletException, IOException {

		final FeatureServiceClient featureServiceClient = new FeatureServiceClient(serviceName);
		optionalLayerBreadcrumb(rreq, featureServiceClient);

		RView view = AdminUtil.newAdminView(ClientAppUtil.clientFilePath("/featureserver/postJson.jsp"), "Update Definition");
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.postOnly(true);
		cfg.paramsErrorMessage("Unable to perform update definition operation");
		cfg.executionErrorMessage("Error performing update definition operation");

		new OperationTemplate(cfg) {
			@Override
			protected AGSResponse doOperation(JSONObject params) {				
				JSONObject updateResponse = null;
				List<FQServiceName> serviceNames = new ArrayList<>();
				// serviceName has the form "folder/name", or "name" for a root service, which is
				// given a null folder as in clearRestCache.
				String[] folderAndServiceName = serviceName.split("/");
				// Taking the last element as the name and the first as the folder gives, for
				// example, folder Hydro and name Rivers for "Hydro/Rivers", and folder null and
				// name Rivers for "Rivers".
				serviceNames.add(new FQServiceName(folderAndServiceName.length > 1 ? folderAndServiceName[0] : null, folderAndServiceName[folderAndServiceName.length - 1], GISServiceTypes.FeatureServer.toString()));
				AGSResponse response;
				try {
					boolean isSDSService = featureServiceClient.isSDSService();
					// stop the service; it is restarted afterwards whether or not the update succeeds
					serviceMgr.stopServices(serviceNames);	
					// update the definition
					JSONObject delta = serviceDefDeltaFromParams(rreq, params);
					// Builds the AGSInput without a service object. Its environment properties
					// supply the credentials and keys read through envProperties below.
					AGSInput agsInput = ClientAppUtil.createAGSInput(rreq, null, false);
					JSONObject envProperties = new JSONObject(agsInput.getEnvProperties());							
					ServerConnectionInfo serverConnectionInfo =	new ServerConnectionInfo(agsInput, SERVICE_TOOLS);					
					if (!ClientUtil.isEmptyString(rreq.getNamedToken("layerId"))) { // layer updateDefinition call
						// A non-numeric layerId makes Integer.valueOf throw. The catch turns that
						// into an HttpException, and the finally still restarts the service.
						Integer layerId = Integer.valueOf(rreq.getNamedToken("layerId"));
					   if (isSDSService) {
						   //updateDefinition on feature layer
						   AdminFeatureLayerResource adminFeatureLayerResource =
								   new AdminFeatureLayerResource();
						   
						   updateResponse = adminFeatureLayerResource.updateDefinition(serverConnectionInfo.getGpServerUrl(),
																	   envProperties.optString("referer"), 
																	   envProperties.optString("token"),
																	   envProperties.optString("sharingServerTokenKey"),
																	   envProperties.optString("webGISServerTrustKey"),
																	   serverConnectionInfo.isPortal(),
																	   serverConnectionInfo.getBaseUrl(),
																	   params.optBoolean("async"),
																	   PORTAL_TID, 
																	   serviceName, 
																	   layerId, 
																	   delta, 
																	   "json");
						} else {
							//updateDefinition on feature layer
							AdminFeatureLayerHandler adminFeatureLayerHandler =
									getAdminFeatureLayerHandler(serviceName);
							   // The handler variant receives the service object from
							   // Initializer.getService instead of the name and takes no async
							   // flag. It still gets the GP server URL and base URL from
							   // serverConnectionInfo.
							   updateResponse = adminFeatureLayerHandler.updateDefinition(serverConnectionInfo.getGpServerUrl(),
									  												  envProperties.optString("referer"), 
									  												  envProperties.optString("token"),
									  												  envProperties.optString("sharingServerTokenKey"),
									  												  envProperties.optString("webGISServerTrustKey"),
									  												  serverConnectionInfo.isPortal(),
									  												  serverConnectionInfo.getBaseUrl(),																		
									  												  PORTAL_TID, 
									  												  Initializer.getService(PORTAL_TID, serviceName), 																		  
									  												  layerId, 
									  												  delta, 
									  												  "json");
						}
					} else {
						if (isSDSService) {
							//updateDefinition on feature service
							AdminFeatureServiceResource adminFeatureServiceResource =
									new AdminFeatureServiceResource();
							// At service level the SDS variant also receives the user name from
							// serverConnectionInfo, alongside the same credentials the layer call
							// gets.
							updateResponse = adminFeatureServiceResource.updateDefinition(serverConnectionInfo.getGpServerUrl(), 
																		 envProperties.optString("referer"),
																		 envProperties.optString("token"), 
																		 envProperties.optString("sharingServerTokenKey"),
																		 envProperties.optString("webGISServerTrustKey"), 
																		 serverConnectionInfo.getUserName(), 
																		 serverConnectionInfo.isPortal(),
																		 serverConnectionInfo.getBaseUrl(),																			
																		 params.optBoolean("async"),
																		 PORTAL_TID, 
																		 serviceName, 
																		 delta);
						} else {
							//updateDefinition on feature service
							AdminFeatureServiceHandler adminFeatureServiceHandler =				
									getAdminFeatureServiceHandler(serviceName);
							// The handler variant at service level takes the service name, not the
							// service object. Unlike the layer-level handler call, it receives no
							// base URL.
							updateResponse = adminFeatureServiceHandler.updateDefinition(serverConnectionInfo.getGpServerUrl(), 
																			 envProperties.optString("referer"),
																			 envProperties.optString("token"), 
																			 envProperties.optString("sharingServerTokenKey"),
																			 envProperties.optString("webGISServerTrustKey"), 
																			 serverConnectionInfo.getUserName(), 
																			 serverConnectionInfo.isPortal(),																		  
																			 PORTAL_TID, 
																			 serviceName, 
																			 delta);
						}
					}
					// Records the applied delta as JSON on an audit message marked Success with
					// status 200 and logs the resulting entry at AUDIT level. This runs only when
					// the back-end call returned without throwing.
					JsonObject data = new JsonObject();
					data.addProperty("updateDefinition", String.valueOf(delta));
					AuditMessage auditMessage = AuditMessage.newMessage(rreq.getRequest(), String.format("ArcGIS for Server %s", "12.0"),
							rreq.getUserName(), null, "updateDefinition", "Success", HttpServletResponse.SC_OK, RUtil.getHeaderIgnoreCase("User-Agent", rreq.getRequest()),
								"Updated Feature Server definition");
					auditMessage.setData(data.toString());
					String auditLogEntry = new ServerAuditImpl().execute(auditMessage);
					logger.log(Level.AUDIT, AgsadminLogCode.FEATURE_SERVER_UPDATE, new String[] {auditLogEntry});
					// updateResponse is always set by one of the four branches before this line.
					// If a branch throws, control never reaches here.
					response = AGSResponse.newInstance(updateResponse.toString().getBytes("UTF-8"), null);
				} catch (Exception exception) {
					// Any failure in the try, including a failed stopServices, becomes an
					// HttpException carrying only the localized message. The finally block below
					// still runs.
					throw new HttpException(exception.getLocalizedMessage());	
				} finally { 
					// Runs on both success and failure: it starts the service again, clears the
					// REST caches, then waits three seconds before returning.
					try {
						// A failed restart is reported to the caller as an error.
						serviceMgr.startServices(serviceNames);
						clearRestCache(serviceName);
						try {
							Thread.sleep(3000);
						} catch (InterruptedException e) {
						}
					} catch (AdminException adminException) {
						RUtil.logger().finest("failed to restart " + serviceName + " after updating definition.");
						// An exception thrown from this finally block replaces any exception from
						// the try block, and also replaces the pending return of response.
						throw new HttpException("Unable to restart " + serviceName + " after updating definition", adminException);
					} finally {
						// Runs even when startServices throws, so the caches are cleared whether
						// or not the restart worked.
						clearRestCache(serviceName);
					}
				}
				return response;
			}

			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response) {
				// The view receives the label updateDefinition and the back-end response JSON
				// under the key json.
				return RUtil.toMap("operation", "updateDefinition", "json", response.toResponseJson());
			}
		}.execute();
	}

	/**
	 * Clears two caches for one FeatureServer: the in-process REST cache entry keyed by folder,
	 * name and type, and the admin REST configuration cache. For example, "Hydro/Rivers" gives
	 * folder Hydro and name Rivers, while "Rivers" gives a null folder. Only the first two
	 * slash-separated parts are used.
	 */
	private void clearRestCache(String serviceName) {
		String folderName = null;
		String serviceNameOnly = null;
		if (serviceName.contains("/")) {
			String[] serviceNameParts = serviceName.split("/");
			folderName = serviceNameParts[0];
			serviceNameOnly = serviceNameParts[1];
		} else {
			serviceNameOnly = serviceName;
		}
		com.esri.arcgis.rest.server.cache.CacheFactory.getCache().clear(
				com.esri.arcgis.rest.framework.util.RUtil.getCacheKey(
						folderName, serviceNameOnly, "FeatureServer"));
		try {
			RestConfigManager.clearRestCache(folderName, serviceNameOnly, "FeatureServer");
		} catch (AdminException adminException) {
			// A failure to clear the admin cache is only logged at FINEST, so callers never see
			// it. The in-process cache has already been cleared by then.
			RUtil.logger().log(java.util.logging.Level.FINEST,"Clear cache from " + folderName + "/" + serviceNameOnly
					+ "/FeatureServer admin had some trouble.", adminException);
		}
	}

	/**
	 * The delta is the parameter named after the operation itself when present; otherwise all
	 * parameters are used. For example, params {"addToDefinition":{"layers":[...]},"async":true}
	 * yields {"layers":[...]}, while params lacking that key yield a copy that includes async. If
	 * the named value is not a JSON object, optJSONObject gives null and the delta becomes {}.
	 */
	private JSONObject serviceDefDeltaFromParams(RRequest rreq, JSONObject params) {
		String paramName = rreq.getNamedToken(RRequest.OPERATION_TOKEN);
		JSONObject delta;
		if (params.has(paramName)) {
			delta = convertArcgisJSONToJSONObject(params.optJSONObject(paramName));
		} else {
			delta = convertArcgisJSONToJSONObject(params);
		}
		return delta;
	}

	// here to adjust a breadcrumb name for display in the UI
	private void optionalLayerBreadcrumb(RRequest rreq, FeatureServiceClient featureServiceClient) {
		if (!ClientUtil.isEmptyString(rreq.getNamedToken("layerId"))) {
			// parseLong throws NumberFormatException on a non-numeric layerId. This happens before
			// any view or template is created.
			long layerId = Long.parseLong(rreq.getNamedToken("layerId"));
			// Only HTML requests look up the layer name from the service. Other formats show the
			// bare id, so layer 3 appears as "3".
			String layerName = rreq.isFormatIn(RFormat.HTML) ? featureServiceClient.getLayerName(layerId) : Long.toString(layerId);
			// Needs the request parser to have stored a Breadcrumb under LAYER_BREADCRUMB whenever
			// a layerId token is present, because setName is called on it without a check.
			Breadcrumb layerBreadcrumb = (Breadcrumb) rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
			layerBreadcrumb.setName(layerName);
		}
	}

	/**
	 * Applies a delete delta to the layer or the service definition. Unlike updateDefinition it
	 * neither stops nor restarts the service; it only clears the REST caches in finally.
	 */
	private void deleteFromDefinition(final RRequest rreq,
			final String serviceName) throws ServletException, IOException {
		final FeatureServiceClient featureServiceClient = new FeatureServiceClient(serviceName);
		optionalLayerBreadcrumb(rreq, featureServiceClient);
		
		RView view = AdminUtil.newAdminView(ClientAppUtil.clientFilePath("/featureserver/postJson.jsp"),
				"Delete From Definition");
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.postOnly(true);
		cfg.paramsErrorMessage("Unable to perform delete from definition operation");
		cfg.executionErrorMessage("Error performing delete from definition operation");

		new OperationTemplate(cfg) {
			@Override
			protected AGSResponse doOperation(JSONObject params) {				
				try {
					boolean isSDSService = featureServiceClient.isSDSService();
					JSONObject delta = serviceDefDeltaFromParams(rreq, params);
					JSONObject response = null;																				 				
					// The GP server URL comes from the server environment's RestURL with
					// "/services" and the tool path appended. Here it is used in place of
					// serverConnectionInfo.getGpServerUrl().
					String gpServerUrl = getServiceURL("/System/PublishingTools/GPServer");
					AGSInput agsInput = ClientAppUtil.createAGSInput(rreq, null, false);
					JSONObject envProperties = new JSONObject(agsInput.getEnvProperties());							
					ServerConnectionInfo serverConnectionInfo =
						new ServerConnectionInfo(agsInput, SERVICE_TOOLS);
					
					// A non-empty layerId selects the layer-level calls, each of which parses the
					// token with Integer.valueOf. An empty layerId selects the service-level
					// calls.
					if (!ClientUtil.isEmptyString(rreq.getNamedToken("layerId"))) { // layer deleteFromDefinition call					  
					   if (isSDSService) {
						   //deleteFromDefinition on layer
						   AdminFeatureLayerResource adminFeatureLayerResource =
								   new AdminFeatureLayerResource();
						   
						   response = adminFeatureLayerResource.deleteFromDefinition(gpServerUrl,
								   												envProperties.optString("referer"), 
								   												envProperties.optString("token"),
								   												envProperties.optString("sharingServerTokenKey"),
								   												envProperties.optString("webGISServerTrustKey"),
								   												true,
								   												serverConnectionInfo.getBaseUrl(),
								   												params.optBoolean("async"),
								   												PORTAL_TID,
								   												serviceName,
								   												Integer.valueOf(rreq.getNamedToken("layerId")),
																				delta,  
																				"json");
						} else {
							//deleteFromDefinition on layer
							AdminFeatureLayerHandler adminFeatureLayerHandler =
									getAdminFeatureLayerHandler(serviceName);
							// As in updateDefinition, the handler variant receives the service
							// object from Initializer.getService and has no async parameter.
							response = adminFeatureLayerHandler.deleteFromDefinition(gpServerUrl,
																		 envProperties.optString("referer"), 
																		 envProperties.optString("token"),
																		 envProperties.optString("sharingServerTokenKey"),
																		 envProperties.optString("webGISServerTrustKey"),
																		 true,
																		 PORTAL_TID,
																		 Initializer.getService(PORTAL_TID, serviceName),
																		 Integer.valueOf(rreq.getNamedToken("layerId")), 
																		 delta,
																		 "json");
						}
					} else { // service deleteFromDefinition call
						if (isSDSService) {
							//deleteFromDefinition service
							AdminFeatureServiceResource adminFeatureServiceResource =
									new AdminFeatureServiceResource();
							
							// Service-level calls take the user name straight from the request,
							// where updateDefinition takes it from serverConnectionInfo.
							response = adminFeatureServiceResource.deleteFromDefinition(gpServerUrl,
																		   envProperties.optString("referer"), 
																		   envProperties.optString("token"),
																		   envProperties.optString("sharingServerTokenKey"),
																		   envProperties.optString("webGISServerTrustKey"),
																		   rreq.getUserName(),
																		   true,
																		   serverConnectionInfo.getBaseUrl(),
																		   params.optBoolean("async"), 
																		   PORTAL_TID,
																		   serviceName,
																		   delta);
						} else {
							//deleteFromDefinition service
							AdminFeatureServiceHandler adminFeatureServiceHandler =
									getAdminFeatureServiceHandler(serviceName);	
							
							response = adminFeatureServiceHandler.deleteFromDefinition(gpServerUrl,
																		   envProperties.optString("referer"), 
																		   envProperties.optString("token"),
																		   envProperties.optString("sharingServerTokenKey"),
																		   envProperties.optString("webGISServerTrustKey"),																		   
																		   rreq.getUserName(),
																		   true,
																		   PORTAL_TID,
																		   serviceName,
																		   delta);
						}
					}
					JsonObject data = new JsonObject();
					// The audit data key here is deleteDefinition. The message is logged with the
					// FEATURE_SERVER_DELETE code.
					data.addProperty("deleteDefinition", String.valueOf(delta));
					AuditMessage auditMessage = AuditMessage.newMessage(rreq.getRequest(), String.format("ArcGIS for Server %s", "12.0"),
							rreq.getUserName(), null, "deleteDefinition", "Success", HttpServletResponse.SC_OK, RUtil.getHeaderIgnoreCase("User-Agent", rreq.getRequest()),
								"Deleted Feature Server definition");
					auditMessage.setData(data.toString());
					String auditLogEntry = new ServerAuditImpl().execute(auditMessage);
					logger.log(Level.AUDIT, AgsadminLogCode.FEATURE_SERVER_DELETE, new String[] {auditLogEntry});
					// response is set by every branch above, so it is non-null when the back-end
					// call returned normally.
					return AGSResponse.newInstance(response.toString().getBytes("UTF-8"), null);
				} catch (Exception exception) {
					throw new HttpException(exception.getLocalizedMessage());
				} finally {
					// The caches are cleared whether the delete succeeded or threw.
					clearRestCache(serviceName);
				} 				
			}

			@Override
			protected Map<String, Object> requestAttributes(
					AGSResponse response) {
				// Reuses the updateDefinition label together with the same postJson view that
				// updateDefinition uses.
				return RUtil.toMap("operation", "updateDefinition", "json",
						response.toResponseJson());
			}
		}.execute();
	}

	/**
	 * Follows the same branching as deleteFromDefinition, with two differences. Portal user
	 * privileges are set on the request before the AGSInput is built, and the SDS service-level
	 * call also receives the privileges environment property.
	 */
	private void addToDefinition(final RRequest rreq, final String serviceName)
			throws ServletException, IOException {
		final FeatureServiceClient featureServiceClient = new FeatureServiceClient(serviceName);
		optionalLayerBreadcrumb(rreq, featureServiceClient);
		
		RView view = AdminUtil.newAdminView(ClientAppUtil.clientFilePath("/featureserver/postJson.jsp"),
											"Add to Definition");
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.postOnly(true);
		cfg.paramsErrorMessage("Unable to perform add to definition operation");
		cfg.executionErrorMessage("Error performing add to definition operation");

		new OperationTemplate(cfg) {
			@Override
			protected AGSResponse doOperation(JSONObject params) {				
				try {
					boolean isSDSService = featureServiceClient.isSDSService();
					JSONObject delta = serviceDefDeltaFromParams(rreq, params);
					JSONObject response = null;																				 				
					String gpServerUrl = getServiceURL("/System/PublishingTools/GPServer");
					// Called before createAGSInput, the order the code keeps between attaching
					// privileges to the request and building the input.
					ClientAppUtil.setPortalUserPrivileges(rreq);
					AGSInput agsInput = ClientAppUtil.createAGSInput(rreq, null, false);
					JSONObject envProperties = new JSONObject(agsInput.getEnvProperties());							
					ServerConnectionInfo serverConnectionInfo =
						new ServerConnectionInfo(agsInput, SERVICE_TOOLS);
					
					if (!ClientUtil.isEmptyString(rreq.getNamedToken("layerId"))) { // layer addToDefinition call					  
					   if (isSDSService) {
						   //addToDefinition on layer
						   AdminFeatureLayerResource adminFeatureLayerResource =
								   new AdminFeatureLayerResource();
						   
						   response = adminFeatureLayerResource.addToDefinition(gpServerUrl,
										                           	  	  	       envProperties.optString("referer"), 
							   														   envProperties.optString("token"),
							   														   envProperties.optString("sharingServerTokenKey"),
							   														   envProperties.optString("webGISServerTrustKey"),																		   
							   														   true,
							   														   serverConnectionInfo.getBaseUrl(),
							   														   params.optBoolean("async"),
							   														   PORTAL_TID,
							   														   serviceName,
							   														   Integer.valueOf(rreq.getNamedToken("layerId")), 
							   														   delta,
							   														   "json");
						} else {
							//addToDefinition on layer
							AdminFeatureLayerHandler adminFeatureLayerHandler =
									getAdminFeatureLayerHandler(serviceName);
							response = adminFeatureLayerHandler.addToDefinition(gpServerUrl,
											 											 envProperties.optString("referer"), 
											 											 envProperties.optString("token"),
											 											 envProperties.optString("sharingServerTokenKey"),
											 											 envProperties.optString("webGISServerTrustKey"),																		   
											 											 true,
											 											 PORTAL_TID,
											 											 Initializer.getService(PORTAL_TID, serviceName),
											 											 Integer.valueOf(rreq.getNamedToken("layerId")), 
											 											 delta,
											 											 "json");
						}
					} else { // service addToDefinition call
						if (isSDSService) {
							//addToDefinition service
							AdminFeatureServiceResource adminFeatureServiceResource =
									new AdminFeatureServiceResource();
							
							// Only this variant receives envProperties' privileges entry; it is
							// passed between the portal flag and the base URL.
							response = adminFeatureServiceResource.addToDefinition(gpServerUrl,
																      envProperties.optString("referer"), 
																	  envProperties.optString("token"),
																	  envProperties.optString("sharingServerTokenKey"),
																	  envProperties.optString("webGISServerTrustKey"),																		   
																	  rreq.getUserName(),
																	  true,
																	  envProperties.optString("privileges"),
																	  serverConnectionInfo.getBaseUrl(),
																	  params.optBoolean("async"),
																	  PORTAL_TID,
																	  serviceName,
																	  delta);
						} else {
							//addToDefinition service
							AdminFeatureServiceHandler adminFeatureServiceHandler =
									getAdminFeatureServiceHandler(serviceName);	
							response = adminFeatureServiceHandler.addToDefinition(gpServerUrl,
																			 envProperties.optString("referer"), 
																			 envProperties.optString("token"),
																			 envProperties.optString("sharingServerTokenKey"),
																			 envProperties.optString("webGISServerTrustKey"),																		   
																			 rreq.getUserName(),
																			 true,
																			 PORTAL_TID,
																			 serviceName,
																			 delta);
						}
					}
					JsonObject data = new JsonObject();
					// The audit data key here is addDefinition, logged with the FEATURE_SERVER_ADD
					// code.
					data.addProperty("addDefinition", String.valueOf(delta));
					AuditMessage auditMessage = AuditMessage.newMessage(rreq.getRequest(), String.format("ArcGIS for Server %s", "12.0"),
							rreq.getUserName(), null, "addDefinition", "Success", HttpServletResponse.SC_OK, RUtil.getHeaderIgnoreCase("User-Agent", rreq.getRequest()),
								"Added Feature Server definition");
					auditMessage.setData(data.toString());
					String auditLogEntry = new ServerAuditImpl().execute(auditMessage);
					logger.log(Level.AUDIT, AgsadminLogCode.FEATURE_SERVER_ADD, new String[] {auditLogEntry});
					return AGSResponse.newInstance(response.toString().getBytes("UTF-8"), null);
				} catch (Exception exception) {
					throw new HttpException(exception.getLocalizedMessage());
				} finally {
					// Runs after both success and failure: it clears the caches, then waits two
					// seconds before the result or error leaves doOperation.
					clearRestCache(serviceName);
					try {
						Thread.sleep(2000);
					} catch (InterruptedException ie) {

					}
				} 				
			}

			@Override
			protected Map<String, Object> requestAttributes(
					AGSResponse response) {
				return RUtil.toMap("operation", "updateDefinition", "json",
						response.toResponseJson());
			}
		}.execute();
	}

	/**
	 * Restricted to POST, like the other editing operations. Only layer-level truncation is
	 * performed. attachmentOnly and async default to false when omitted.
	 */
	private void truncate(final RRequest rreq, final String serviceName)
			throws ServletException, IOException {
		final FeatureServiceClient featureServiceClient = new FeatureServiceClient(serviceName);
		optionalLayerBreadcrumb(rreq, featureServiceClient);

		RView view = AdminUtil.newAdminView(
				ClientAppUtil.clientFilePath("/featureserver/truncate.jsp"),
				"Truncate");
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.postOnly(true);
		cfg.paramsErrorMessage("Unable to perform truncate operation");
		cfg.executionErrorMessage("Error performing truncate operation");

		new OperationTemplate(cfg) {
			@Override
			protected AGSResponse doOperation(JSONObject params) {
				try {
					boolean isSDSService = featureServiceClient.isSDSService();
					// isSDSService has already been queried at this point, even for a
					// service-level request that returns without any back-end call.
					if (ClientUtil.isEmptyString(rreq.getNamedToken("layerId"))) { // a service call, not a layer call
						return null;
					}
					
			        JSONObject response = null;
					
					if (isSDSService) {
						AGSInput agsInput = ClientAppUtil.createAGSInput(rreq, null, false);
						ServerConnectionInfo serverConnectionInfo =
							new ServerConnectionInfo(agsInput, SERVICE_TOOLS);
						AdminFeatureLayerResource adminFeatureLayerResource =
								new AdminFeatureLayerResource();
						
						// The SDS variant also receives the base URL from a ServerConnectionInfo.
						// The handler variant needs no connection info and is called with the name
						// only.
						response = adminFeatureLayerResource.truncate(PORTAL_TID,
				                            					     serviceName, 
				                            						 serverConnectionInfo.getBaseUrl(),
				                            						 Integer.valueOf(rreq.getNamedToken("layerId")), 
				                            						 params.optBoolean("attachmentOnly"), 
				                            						 params.optBoolean("async"), 																		   
				                            						 "json");
					} else {
						AdminFeatureLayerHandler adminFeatureLayerHandler =
								getAdminFeatureLayerHandler(serviceName);
						response = adminFeatureLayerHandler.truncate(PORTAL_TID,
										                             serviceName, 
										                             Integer.valueOf(rreq.getNamedToken("layerId")), 
										                             params.optBoolean("attachmentOnly"), 
										                             params.optBoolean("async"), 																		   
										                             "json");
					}
					// The truncate result is serialised as UTF-8 JSON bytes, in the same way as
					// the other operations.
					return AGSResponse.newInstance(response.toString().getBytes("UTF-8"), null);
				} catch (Exception exception) {
					throw new HttpException(exception.getLocalizedMessage());
				}				
			}

			@Override
			protected Map<String, Object> requestAttributes(
					AGSResponse response) {
				// Truncate results are exposed to the truncate view under the same
				// updateDefinition label and json key.
				return RUtil.toMap("operation", "updateDefinition", "json",
						response.toResponseJson());
			}
		}.execute();
	}

	/**
	 * Requires a layerId: parseLong throws NumberFormatException on a missing or non-numeric token
	 * before any view is built. It is the only operation that always names a single layer.
	 */
	private void deleteFeatures(final RRequest rreq, final String serviceName)
			throws IOException, ServletException {
		long layerId = Long.parseLong(rreq.getNamedToken("layerId"));
		final FeatureServiceClient fsclient = new FeatureServiceClient(serviceName);
		
		// Set a more sane name for the layer in the route breadcrumb
		String layerName = rreq.isFormatIn(RFormat.HTML) ? fsclient.getLayerName(layerId) : Long.toString(layerId);
		Breadcrumb layerBreadcrumb = (Breadcrumb) rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
		layerBreadcrumb.setName(layerName);

		// Set up the jsp view
		RView view = AdminUtil
				.newAdminView(
						ClientAppUtil
								.clientFilePath("/featureserver/deleteFeatures.jsp"),
						"Delete Features: " + layerName + " (ID: " + layerId
								+ ")");



		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		// Restricts the response to HTML and JSON, like the resource descriptions and
		// generateMapServiceDefinition.
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		cfg.postOnly(true);
		cfg.paramsErrorMessage("Unable to perform delete features operation");
		cfg.executionErrorMessage("Error performing delete features operation");

		new OperationTemplate(cfg) {
			@Override
			protected AGSResponse doOperation(JSONObject params) {
				// Forwards the parameters unchanged to the layer's deleteFeatures endpoint through
				// the feature service client. Layer 2, for example, gives the path "layers/2". It
				// does not branch on isSDSService.
				return fsclient.handleRequest("layers/" + layerId,
						"deleteFeatures",
						params,
						ClientAppUtil.createAGSInput(rreq));
			}

			@Override
			protected Map<String, Object> requestAttributes(
					AGSResponse response) {
				// The client itself is exposed as well as the response, so the view can make its
				// own calls on it.
				return RUtil.toMap("featureServiceClient", fsclient,
						"deleteFeaturesResponse", response.toResponseJson());
			}
		}.execute();
	}

	/**
	 * Reports only Started or Stopped. A configuredState of STARTED in any letter case gives
	 * Started; any other state, or no configuration at all, gives Stopped. A configuration without
	 * a configuredState key makes getString throw a JSONException.
	 */
	private void status(final RRequest rreq, final String serviceName, final String serviceType)
			throws ServletException, IOException {
		RView view = AdminUtil.newAdminView(
				ClientAppUtil.clientFilePath("/featureserver/json.jsp"),
				"Status");
		StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);

		new StaticResourceTemplate(cfg) {
			@Override
			protected JSONObject doResource() {
				// Looks the configuration up by serviceName and serviceType, so folder-qualified
				// names are passed exactly as they arrived in the route.
				JSONObject service = AGSConnectorFactory.getConnector().getServiceConfigJSON(serviceName, serviceType);
				JSONObject response = new JSONObject();
				response.put("name", serviceName);
				if (service != null) {
					String configuredState = service.getString("configuredState");
					response.put("status", configuredState.equalsIgnoreCase("STARTED") ? "Started" : "Stopped");
				} else {
					response.put("status", "Stopped");
				}
				
				return response;
			}

			@Override
			protected Map<String, Object> requestAttributes(JSONObject response) {
				return RUtil.toMap("json", response);
			}
		}.execute();
	}

	private void featureService(final RRequest rreq, final String serviceName)
			throws ServletException, IOException {
		
		// The page title is the service name followed by " (FeatureServer)", for example
		// "Hydro/Rivers (FeatureServer)".
		RView view = AdminUtil.newAdminView(
				RView.appFilePath("/admin/featureserver.jsp"),
				serviceName + " (FeatureServer)");

		final FeatureServiceClient featureServiceClient = new FeatureServiceClient(serviceName);
		StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		// Always configure ETag when in secure mode
        if (rreq.isSecurityEnabled() && rreq.getFormat() != RFormat.HTML) {
        	
        	// HTML pages are excluded by the condition, so only secured non-HTML requests carry
        	// the service ETag.
        	cfg.etag(featureServiceClient.getServiceETag());
        }
		new StaticResourceTemplate(cfg) {
			@Override
			protected Map<String, Object> requestAttributes(JSONObject response) {
				return RUtil.toMap("featureServiceClient", featureServiceClient,
						"serviceInfo", response);
			}

			@Override
			protected JSONObject doResource() {
				try {
					boolean isSDSService = featureServiceClient.isSDSService();	
					JSONObject featureService = null;
					
					if (isSDSService) {
						AdminFeatureServiceResource adminFeatureServiceResource =
								new AdminFeatureServiceResource();
						// Both back ends describe the service from PORTAL_TID and the name; the
						// result is copied below before any changes are made.
						featureService = adminFeatureServiceResource.describe(PORTAL_TID, serviceName);
					} else {
						AdminFeatureServiceHandler adminFeatureServiceHandler =
								getAdminFeatureServiceHandler(serviceName);
						featureService = adminFeatureServiceHandler.describe(PORTAL_TID, serviceName);
					}
					// convertJSONObjectToArcGISJSON maps null to an empty object, so jsonResponse
					// is non-null from here on.
					JSONObject jsonResponse = convertJSONObjectToArcGISJSON(featureService);
					if (jsonResponse != null) {
					// updateCurrentVersion is applied to the root object and to the layers and
					// tables arrays. optJSONArray yields null when either array is absent.
					ClientUtil.updateCurrentVersion(jsonResponse);
					ClientUtil.updateCurrentVersion(jsonResponse.optJSONArray("layers"));
					ClientUtil.updateCurrentVersion(jsonResponse.optJSONArray("tables"));
					}
					return jsonResponse;
					
				} catch (Exception e) {
						// Errors are returned as error JSON rather than thrown, so the template
						// renders them in the requested format.
						return RUtil.errorJson(new HttpException(e.getLocalizedMessage()), rreq);
				}
				
			}
		}.execute();
	}

	private void featureLayer(final RRequest rreq, final String serviceName)
			throws ServletException, IOException {
		// Parsed before anything else; a non-numeric layerId aborts with NumberFormatException
		// before the client or view exists.
		final long layerId = Long.parseLong(rreq.getNamedToken("layerId"));

		final FeatureServiceClient featureServiceClient = new FeatureServiceClient(serviceName);

		// Set a more sane name for the layer in the route breadcrumb
		String layerName = rreq.isFormatIn(RFormat.HTML) ? featureServiceClient.getLayerName(layerId) : Long.toString(layerId);
		Breadcrumb layerBreadcrumb = (Breadcrumb) rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
		layerBreadcrumb.setName(layerName);

		// Set up the view
		RView view = AdminUtil.newAdminView(
				RView.appFilePath("/admin/featurelayer.jsp"), "Layer: "
						+ layerName + " (ID: " + layerId + ")");
		StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		
		// Always configure ETag when in secure mode
        if (rreq.isSecurityEnabled() && rreq.getFormat() != RFormat.HTML) {
        	// Same rule as for the service: only secured requests that are not HTML receive the
        	// ETag.
        	cfg.etag(featureServiceClient.getServiceETag());
        }
		new StaticResourceTemplate(cfg) {
			@Override
			protected Map<String, Object> requestAttributes(JSONObject response) {
				return RUtil.toMap("featureServiceClient", featureServiceClient,
						"layerInfo", response);
			}

			@Override
			protected JSONObject doResource() {
				try {
					boolean isSDSService = featureServiceClient.isSDSService();
				
					JSONObject layerJson = null;
					
					if (isSDSService) {
					   AdminFeatureLayerResource adminFeatureLayerResource =
							   new AdminFeatureLayerResource();
					   // The long layer id is narrowed to int. A value outside the int range keeps
					   // only its low 32 bits, so 4294967297 becomes 1.
					   layerJson = adminFeatureLayerResource.describeLayer(PORTAL_TID, serviceName, (int)layerId);
					} else {
					    AdminFeatureLayerHandler adminFeatureLayerHandler =
								getAdminFeatureLayerHandler(serviceName);
					    layerJson = adminFeatureLayerHandler.describeLayer(PORTAL_TID, serviceName, (int)layerId);
					}
					// The copy is non-null even when the back end returned null, so
					// updateCurrentVersion always receives an object.
					JSONObject jsonResponse = convertJSONObjectToArcGISJSON(layerJson);
					ClientUtil.updateCurrentVersion(jsonResponse);
					return jsonResponse;	
				} catch (Exception e) {
						return RUtil.errorJson(new HttpException(e.getLocalizedMessage()), rreq);
				}			
		   }
		}.execute();
	}

	/**
	 * Fetches the running FeatureServer service from the connector and casts it to
	 * ServiceHandlers. A service object of any other type makes the cast throw ClassCastException.
	 * Every caller invokes this inside a try whose catch turns that into an error response.
	 */
	private static AdminFeatureLayerHandler getAdminFeatureLayerHandler(String serviceName){
		AGSService service = AGSConnectorFactory.getConnector().getService(serviceName, GISServiceTypes.FeatureServer.toString(), true);
		ServiceHandlers serviceHandlers =(ServiceHandlers) service;
		return serviceHandlers.getAdminFeatureLayerHandler();
	}
	
	/**
	 * Same lookup and cast as getAdminFeatureLayerHandler, returning the service-level handler
	 * instead of the layer-level one.
	 */
	private static AdminFeatureServiceHandler getAdminFeatureServiceHandler(String serviceName){
		AGSService service = AGSConnectorFactory.getConnector().getService(serviceName, GISServiceTypes.FeatureServer.toString(), true);
		ServiceHandlers serviceHandlers =(ServiceHandlers) service;
		return serviceHandlers.getAdminFeatureServiceHandler();
	}
	
	/**
	 * Makes an independent copy by serialising and reparsing. A null input gives an empty object,
	 * so callers always get a non-null JSONObject they may change.
	 */
	private static JSONObject convertJSONObjectToArcGISJSON(JSONObject serviceJSON) {
		if (serviceJSON == null) { 
			return new JSONObject("{}");
		}
		return new JSONObject(serviceJSON.toString());
	}
	
	/**
	 * Copies the delta the same way, so a null or non-object parameter becomes {} rather than
	 * null.
	 */
	private static JSONObject convertArcgisJSONToJSONObject(JSONObject service) {
		if (service == null) {
			return new JSONObject("{}");
		}
		return new JSONObject(service.toString());
	}
	
	/**
	 * Reads the environment properties through a new AdminClient on each call and appends
	 * "/services" plus the tool path to RestURL. With RestURL R the result is R +
	 * "/services/System/PublishingTools/GPServer".
	 */
	private static String getServiceURL(String toolServiceName) throws AdminClientException {
		AdminClient adminClient = new AdminClient();
		Map<String, String> env = adminClient.getServerEnvironmentProperties();
		return env.get("RestURL") + "/services" + toolServiceName; 
	}
 
	/**
	 * Takes no request parameters beyond the route. Both back ends receive only PORTAL_TID and the
	 * service name. The operation is in the list refused by read-only mode, and it is POST-only
	 * with HTML or JSON output.
	 */
	private void generateMapServiceDefinition(final RRequest rreq, final String serviceName) throws IOException, ServletException {
		
		final FeatureServiceClient featureServiceClient = new FeatureServiceClient(serviceName);
		
		RView view = AdminUtil.newAdminView(ClientAppUtil.clientFilePath("/featureserver/postJson.jsp"),
				                            "Generate MapService Definition");
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		cfg.postOnly(true);
		cfg.paramsErrorMessage("Unable to perform Generate MapService Definition operation");
		cfg.executionErrorMessage("Error performing Generate MapService Definition operation");

		new OperationTemplate(cfg) {
			@Override
			protected AGSResponse doOperation(JSONObject params) {				
				try {
					boolean isSDSService = featureServiceClient.isSDSService();
					JSONObject response = null;	
					if (isSDSService) {
					   //generateMapServiceDefinition
					   AdminFeatureServiceResource adminFeatureServiceResource =
							   new AdminFeatureServiceResource();
					   // The SDS path asks the resource class directly. The handler path below
					   // first fetches the running service, which can fail if that service is not
					   // available.
					   response = adminFeatureServiceResource.generateMapServiceDefinition(PORTAL_TID, serviceName);	   
					} else {
					    //generateMapServiceDefinition
						AdminFeatureServiceHandler adminFeatureServiceHandler =
						getAdminFeatureServiceHandler(serviceName);
						response = adminFeatureServiceHandler.generateMapServiceDefinition(PORTAL_TID, serviceName);
					}
					
					// The result is returned as UTF-8 JSON bytes. Any failure above, including a
					// null response, surfaces as an HttpException with the localized message.
					return AGSResponse.newInstance(response.toString().getBytes("UTF-8"), null);				
				} catch (Exception exception) {
					throw new HttpException(exception.getLocalizedMessage());
				}
			}

			@Override
			protected Map<String, Object> requestAttributes(
					AGSResponse response) {
				// Unlike the other postJson operations, this one labels the view with its own
				// operation name.
				return RUtil.toMap("operation", "generateMapServiceDefinition", "json",
						response.toResponseJson());
			}
		}.execute();
	}
 
}
