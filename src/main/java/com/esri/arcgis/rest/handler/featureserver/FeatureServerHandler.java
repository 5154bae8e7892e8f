/*
 * Routes feature-service REST requests by operation name to private methods that each build a
 * FeatureServiceClient for the named service, a view page and a template config. Each method then
 * runs an OperationTemplate or StaticResourceTemplate whose overrides forward the call to
 * FeatureServiceClient.handleRequest. service checks the calling application first and then
 * dispatches. query is matched before the read-only check, so it stays open when editing is
 * disabled, while the five listed edit operations are refused in that mode. Requests that match no
 * operation fall to featureServer, which serves the service description, diverts returnUpdates
 * requests and logs an audit access event.
 */
package com.esri.arcgis.rest.handler.featureserver;

import com.esri.arcgis.discovery.RestConstants;
import com.esri.arcgis.rest.framework.HttpException;
import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RLink;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.RView;
import com.esri.arcgis.rest.framework.RequestContext;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.templates.OperationTemplate;
import com.esri.arcgis.rest.handler.templates.StaticResourceTemplate;
import com.esri.arcgis.rest.handler.util.AuditUtil;
import com.esri.arcgis.rest.handler.util.ClientAppUtil;
import com.esri.arcgis.rest.handler.util.ClientUrlUtil;
import com.esri.arcgis.rest.handler.util.RequestUtil;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.ags.AGSInput;
import com.esri.arcgis.rest.server.featureserver.FeatureServiceClient;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no fields. Every call builds its own client, view and template, so requests share nothing
 * through this object; values flow to the views only through request attributes and template maps.
 */
public class FeatureServerHandler implements RHandler {

	@Override
	public void service(RRequest rreq) throws IOException, ServletException {
		String serviceName = rreq.getNamedToken("serviceName");

		// The owner-role step and the application check run ahead of every route, query included,
		// so no operation bypasses them.
		ClientAppUtil.verifyAndAddOwnerRole(rreq);

		// A disallowed application gets 403 before the operation name is even looked at.
		if (!ClientAppUtil.isAppIdAllowedForService(rreq)) {
			throw new HttpException(HttpServletResponse.SC_FORBIDDEN,
					"The service request is not allowed from this application");
		}

		// query is matched before the read-only check below, so queries keep working on a server
		// with editing disabled.
		if (rreq.isOperation("query")) {
			query(rreq, serviceName);
			return;
		}

		// In read-only mode exactly the five listed operations are refused with 403. For example,
		// applyEdits on such a server fails here and never reaches applyEdits below, while
		// queryDomains still runs.
		if (!ClientAppUtil.isEditingAllowedForServer() && rreq.isOperationInList(new String[] { "applyEdits",
				"createReplica", "unregisterReplica", "synchronizeReplica", "append" })) {
			throw new HttpException(HttpServletResponse.SC_FORBIDDEN,
					"Server is in Read-only mode with service editing disabled");
		}

		if (rreq.isOperation("applyEdits")) {
			applyEdits(rreq, serviceName);
			return;
		}

		if (rreq.isOperation("createReplica")) {
			createReplica(rreq, serviceName);
			return;
		}

		if (rreq.isOperation("unregisterReplica")) {
			unregisterReplica(rreq, serviceName);
			return;
		}

		// synchronizeReplica takes its arguments as (serviceName, rreq), the reverse of the other
		// operation methods.
		if (rreq.isOperation("synchronizeReplica")) {
			synchronizeReplica(serviceName, rreq);
			return;
		}

		if (rreq.isOperation("queryDataElements")) {
			queryDataElements(rreq, serviceName);
			return;
		}

		if (rreq.isOperation("queryDomains")) {
			queryDomains(rreq, serviceName);
			return;
		}

		if (rreq.isOperation("extractChanges")) {
			extractChanges(rreq, serviceName);
			return;
		}

		if (rreq.isOperation("views")) {
			views(rreq, serviceName);
			return;
		}

		if (rreq.isOperation("sources")) {
			sources(rreq, serviceName);
			return;
		}

		if (rreq.isOperation("relationships")) {
			relationships(rreq, serviceName);
			return;
		}
		
		if (rreq.isOperation("queryContingentValues")) {
			queryContingentValues(rreq, serviceName);
			return;
		}


		// option is read only after all earlier operations have failed to match. With editing
		// allowed, a request naming append, serverGen or getEstimates but also carrying
		// option=FOOTPRINTS (any case) goes to getFeatureCollection, because those three are
		// checked later.
		String option = rreq.param("option");

		// The emptiness check keeps equalsIgnoreCase from being called on a null option.
		if (!RUtil.isEmptyString(option) && option.equalsIgnoreCase("footprints")) {
			getFeatureCollection(rreq, serviceName);
			return;
		}

		if (rreq.isOperation("append")) {
			append(rreq, serviceName);
			return;
		}

		if (rreq.isOperation("serverGen")) {
			serverGen(rreq, serviceName);
			return;
		}

		if (rreq.isOperation("getEstimates")) {
			getEstimates(rreq, serviceName);
			return;
		}

		// Fallback for any request whose operation matched none of the branches above: the service
		// resource itself is served.
		featureServer(rreq, serviceName);
	}

	/**
	 * Runs getEstimates against the service root (empty resource path) and answers in HTML or
	 * JSON. The template map pairs keys with values: the client under featureServiceClient and the
	 * response JSON under estimatesResponse.
	 */
	private void getEstimates(RRequest rreq, String serviceName) throws ServletException, IOException {
		final FeatureServiceClient fsclient = new FeatureServiceClient(serviceName);
		RView view = RView.newInstance(ClientAppUtil.clientFilePath("/featureserver/estimates.jsp"),
				"Estimates : (" + serviceName + ")");
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);

		cfg.paramsErrorMessage("Unable to perform getEstimates operation");
		cfg.executionErrorMessage("Error performing getEstimates operation");

		OperationTemplate template = new OperationTemplate(cfg) {
			protected AGSResponse doOperation(JSONObject params) {
				return fsclient.handleRequest("", "getEstimates", params, ClientAppUtil.createAGSInput(rreq));
			}

			protected Map<String, Object> requestAttributes(AGSResponse response) {
				return RUtil.toMap("featureServiceClient", fsclient, "estimatesResponse", response.toResponseJson());
			}
		};
		
		template.execute();
	}

	/**
	 * Serves the feature service description. Non-SDS services with a non-blank returnUpdates
	 * parameter are diverted to returnUpdates and return early, skipping both the static resource
	 * path and the audit event. Otherwise the description is produced by doResource and written as
	 * HTML, JSON or a JSAPI page, and a service access event is logged afterwards.
	 */
	private void featureServer(final RRequest rreq, final String serviceName) throws IOException, ServletException {
		RView view = RView.newInstanceWithDefaultJsonUrl(
				ClientAppUtil.clientFilePath("/featureserver/featureserver.jsp"), serviceName + " (FeatureServer)");

		// Add SOAP link
		view.addLink(new RLink("SOAP", ClientUrlUtil.soapService(rreq) + "?wsdl"));

		final FeatureServiceClient featureServiceClient = new FeatureServiceClient(serviceName);

		// isBlank treats null, empty and whitespace-only values alike, so returnUpdates= with no
		// value stays on the normal resource path.
		if (!featureServiceClient.isSDSService() && !StringUtils.isBlank(rreq.param("returnUpdates"))) {
			returnUpdates(rreq, featureServiceClient, view);
			return;
		}

		StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON, RFormat.JSAPI);

		// Set etag for response caching
		if (rreq.isSecurityEnabled() && rreq.getFormat() != RFormat.HTML && !featureServiceClient.isCachingDisabled()) {
			// An ETag is attached only when security is enabled, the format is not HTML and
			// caching is not disabled for the service. HTML pages and requests to unsecured
			// servers go out without one.
			cfg.etag(featureServiceClient.getServiceETag());
		}

		StaticResourceTemplate template = new StaticResourceTemplate(cfg) {
			@Override
			protected Map<String, Object> requestAttributes(JSONObject response) {
				return RUtil.toMap("featureServiceClient", featureServiceClient, "serviceInfo", response);
			}

			/**
			 * doResource returns Required JSON response.
			 */
			protected JSONObject doResource() {
				// The live call is tried only when caching is disabled or includeHiddenLayers has
				// any non-empty value. If the live call gives null, control falls through to the
				// cached resource below.
				if (featureServiceClient.isCachingDisabled() || !RUtil.isEmptyString(rreq.param("includeHiddenLayers"))) {

					JSONObject jsonObj = getAGSResponse();

					if (jsonObj != null) {
						return jsonObj;
					}
				}
				
				// Cached service description. It is used directly in the common case and as the
				// fallback when the live call fails or returns nothing.
				JSONObject featureServiceResource = featureServiceClient.featureServiceResource();

				// adminClientInfo is dropped unless the request path carries an admin named token,
				// so only admin routes see it.
				if (rreq.getNamedToken("admin") == null ) {
					featureServiceResource.remove("adminClientInfo");
				}

				return featureServiceResource;
			}

			// Sends all request parameters to the service root with an empty operation name.
			// Custom-data services get the raw response JSON; all others get the result of
			// getNonCachedFeatureServerJSON. A null response, null JSON or any exception yields
			// null, which makes doResource fall back to the cached resource.
			private JSONObject getAGSResponse() {
				JSONObject params = rreq.paramsToJson();
				try {
					AGSResponse agsResponse = featureServiceClient.handleRequest("", "",
							params, ClientAppUtil.createAGSInput(rreq));
					if (agsResponse == null || agsResponse.toResponseJson() == null) {
						return null;
					}
					
					JSONObject jsonObj = agsResponse.toResponseJson();
					if (featureServiceClient.isCustomdataService()) {
						return jsonObj;
					}

					return featureServiceClient.getNonCachedFeatureServerJSON( agsResponse);
				} catch(Exception ignore) {
					// fall back to the cached service resource
				}
				return null;
			}

			// JSAPI output is produced by forwarding to a dedicated JSP instead of writing JSON;
			// every other format not handled by the template goes to the default handling.
			protected void handleOtherResponse(JSONObject response) throws ServletException, IOException {
				switch (rreq.getFormat()) {
				case JSAPI:
					String jspPage = "/featureserver/featureserverJSAPI.jsp";
					rreq.getRequest().getRequestDispatcher(ClientAppUtil.clientFilePath(jspPage))
							.forward(rreq.getRequest(), rreq.getResponse());
					break;

				default:
					super.handleOtherResponse(response);
				}
			}
		};
		template.execute();

		// Audit logging comes after execute, so it only happens when the template returns without
		// throwing.
		HttpServletRequest request = null;
		String username = null;

		if (rreq != null) {
			request = rreq.getRequest();
			username = rreq.getUserName();
		}

		// Fixed version label that is passed to the audit event.
		String version = String.format("ArcGIS for Server %s", "12.0");
		String userAgent = null;

		if (request != null) {
			// The header name is matched without regard to case.
			userAgent = RequestUtil.getHeaderIgnoreCase("User-Agent", request);
		}

		// request, username and userAgent can each be null here when their sources are missing;
		// they are passed on as they are.
		AuditUtil.logServiceAccessEvent(request, version, username, userAgent);
	}

	/**
	 * Handles returnUpdates for non-SDS services. Only JSON is offered, parameters are gathered
	 * and an empty query string is rejected. The live response is reshaped by
	 * getNonCachedFeatureServerJSON and rewrapped with the original response properties.
	 */
	private void returnUpdates(final RRequest rreq, final FeatureServiceClient featureServiceClient, RView view)
			throws ServletException, IOException {
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.JSON);
		cfg.gatherParams(true);
		cfg.emptyQueryStringAllowed(false);

		cfg.paramsErrorMessage("Unable to get Return Updates resource");
		cfg.executionErrorMessage("Error getting Return Updates resource");

		OperationTemplate template = new OperationTemplate(cfg) {
			@Override
			protected AGSResponse doOperation(JSONObject params) {
				AGSResponse agsResponse = featureServiceClient.handleRequest("", "",
						params, ClientAppUtil.createAGSInput(rreq));

				// A null service response is passed straight back to the template without
				// reshaping.
				if (agsResponse == null) {
					return null;
				}

				JSONObject nonCachedResponse = featureServiceClient.getNonCachedFeatureServerJSON(agsResponse);

				// If reshaping yields null, the body becomes an empty JSON object {} while the
				// original response properties are kept.
				return AGSResponse
						.newInstance(nonCachedResponse == null ? new JSONObject().toString().getBytes() : nonCachedResponse.toString().getBytes(), agsResponse.getResponseProperties().toString());
			}

			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response) {
				// Unlike featureServer, serviceInfo here holds the AGSResponse itself rather than
				// a JSONObject.
				return RUtil.toMap("featureServiceClient", featureServiceClient, "serviceInfo", response);
			}
		};
		template.execute();
	}

	/**
	 * Runs the query operation. The client is also stored on the request as featureServiceClient,
	 * so it is available outside the template map. Offers HTML, JSON, GEOJSON and PGEOJSON.
	 */
	private void query(RRequest rreq, String serviceName) throws IOException, ServletException {
		final FeatureServiceClient fsclient = new FeatureServiceClient(serviceName);
		rreq.set("featureServiceClient", fsclient);

		RView view = RView.newInstance(ClientAppUtil.clientFilePath("/featureserver/fsquery.jsp"),
				"Query : (" + serviceName + ")");

		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON, RFormat.GEOJSON, RFormat.PGEOJSON);

		// For custom-data services only the error texts change; the request is still forwarded to
		// the service.
		if (fsclient.isCustomdataService()) {
			cfg.paramsErrorMessage("Query operation is not supported");
			cfg.executionErrorMessage("Query operation is not supported");
		} else {
			cfg.paramsErrorMessage("Unable to perform query operation");
			cfg.executionErrorMessage("Error performing query operation");
		}

		// Recorded before execute, so the If-None-Match value is already in RequestContext when
		// doOperation calls the client.
		RequestContext.setRequestEtag(rreq.getIfNoneMatchRequestHeader());
		
		OperationTemplate template = new OperationTemplate(cfg) {
			protected AGSResponse doOperation(JSONObject params) {
				AGSInput agsInput = ClientAppUtil.createAGSInput(rreq);
				String ifModifiedSince = rreq.getRequest().getHeader("If-Modified-Since");
				
				// If-Modified-Since is copied into the service input only for GET requests with a
				// non-empty value. A POST query, or a GET without the header, never passes it on.
				if (RestConstants.HTTPMethod.GET.equals(rreq.getRequest().getMethod()) && !RUtil.isEmptyString(ifModifiedSince)) {
					agsInput.getRequestHeaders().put("If-Modified-Since", ifModifiedSince);
				}

				return fsclient.handleRequest("", "query", params, agsInput);
			}

			protected Map<String, Object> requestAttributes(AGSResponse response) {
				return RUtil.toMap("featureServiceClient", fsclient, "queryResponse", response.toResponseJson());
			}
			
			@Override
			protected void handleResponse(AGSResponse response) throws ServletException, IOException {

				// Cache-Control headers are set before super.handleResponse, because servlet
				// headers must be added before the body is written and committed.
				ClientAppUtil.setCacheControlHeaders(fsclient, rreq);

				// A Last-Modified entry in the service's response properties, when present, is
				// copied to the HTTP response header in its string form.
				if (response.getResponseProperties().has("Last-Modified")) {
					rreq.getResponse().setHeader("Last-Modified", response.getResponseProperties().get("Last-Modified").toString());
				}
				super.handleResponse(response);

			}
		};
		
		template.execute();
	}
	
	

	/**
	 * Runs queryDomains at the service root. It uses the same four formats and the same
	 * custom-data error texts as query, but without the conditional-request headers or the request
	 * attribute.
	 */
	private void queryDomains(RRequest rreq, String serviceName) throws IOException, ServletException {
		final FeatureServiceClient fsclient = new FeatureServiceClient(serviceName);
		RView view = RView.newInstance(ClientAppUtil.clientFilePath("/featureserver/fsQueryDomains.jsp"),
				"QueryDomains : (" + serviceName + ")");
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON, RFormat.GEOJSON, RFormat.PGEOJSON);

		if (fsclient.isCustomdataService()) {
			cfg.paramsErrorMessage("Query Domains operation is not supported");
			cfg.executionErrorMessage("Query Domains operation is not supported");
		} else {
			cfg.paramsErrorMessage("Unable to perform query domains operation");
			cfg.executionErrorMessage("Error performing query domains operation");
		}

		OperationTemplate template = new OperationTemplate(cfg) {
			protected AGSResponse doOperation(JSONObject params) {
				return fsclient.handleRequest("", "queryDomains", params, ClientAppUtil.createAGSInput(rreq));
			}

			protected Map<String, Object> requestAttributes(AGSResponse response) {
				return RUtil.toMap("featureServiceClient", fsclient, "queryDomainsResponse", response.toResponseJson());
			}
		};
		
		
		template.execute();
	}

	/**
	 * Runs extractChanges at the service root with the same four output formats as query and no
	 * custom-data special case.
	 */
	private void extractChanges(RRequest rreq, String serviceName) throws IOException, ServletException {
		final FeatureServiceClient fsclient = new FeatureServiceClient(serviceName);
		RView view = RView.newInstance(ClientAppUtil.clientFilePath("/featureserver/extractChanges.jsp"),
				"Extract Changes : (" + serviceName + ")");
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON, RFormat.GEOJSON, RFormat.PGEOJSON);

		cfg.paramsErrorMessage("Unable to perform extract changes operation");
		cfg.executionErrorMessage("Error performing extract changes operation");

		OperationTemplate template = new OperationTemplate(cfg) {
			protected AGSResponse doOperation(JSONObject params) {
				return fsclient.handleRequest("", "extractChanges", params, ClientAppUtil.createAGSInput(rreq));
			}

			protected Map<String, Object> requestAttributes(AGSResponse response) {
				return RUtil.toMap("featureServiceClient", fsclient, "extractChangesResponse", response.toResponseJson());
			}
		};
		template.execute();
	}

	/**
	 * Runs applyEdits, POST only, with the client also set on the request. For SDS or custom-data
	 * services the response may be cut down to its layerEditResults array before it is returned.
	 */
	private void applyEdits(RRequest rreq, String serviceName) throws IOException, ServletException {
		final FeatureServiceClient fsclient = new FeatureServiceClient(serviceName);
		rreq.set("featureServiceClient", fsclient);

		RView view = RView.newInstance(ClientAppUtil.clientFilePath("/featureserver/fsApplyEdits.jsp"),
				"Apply Edits : (" + serviceName + ")");
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		cfg.postOnly(true);

		cfg.paramsErrorMessage("Unable to perform apply edits operation");
		cfg.executionErrorMessage("Error performing apply edits operation");

		OperationTemplate template = new OperationTemplate(cfg) {
			protected AGSResponse doOperation(JSONObject params) {

				AGSResponse agsResponse = fsclient
						.handleRequest("", "applyEdits", params, ClientAppUtil.createAGSInput(rreq));

				// Trimming needs all four conditions. For example, JSON format with async absent
				// gives optBoolean false, so {"layerEditResults":[...]} is returned as just [...].
				// An HTML request, async=true, or a response without that key keeps the full
				// response. The early return skips recordEdits.
				if ((fsclient.isSDSService() || fsclient.isCustomdataService())
						&& (rreq.getFormat() != RFormat.HTML) && agsResponse != null && params != null && !params.optBoolean("async")) { 
					JSONObject jsonObj = agsResponse.toResponseJson(); 
					if (jsonObj != null && jsonObj.has("layerEditResults")) { 
						JSONArray jsonArray = jsonObj.optJSONArray("layerEditResults"); 
						try { 
							// Bytes are encoded as UTF-8 and the original response properties are
							// carried over. If this throws, control falls through to return the
							// full response.
							return AGSResponse.newInstance(jsonArray.toString().getBytes("utf-8"), 
									  agsResponse.getResponseProperties().toString());
							} catch(Exception e) {
								// fall through to the unfiltered response
							} }
				}

				// Edit metrics are recorded against the service's portal item id for every
				// untrimmed response, and agsResponse is passed even when it is null.
				FeatureServerMetricCollector.recordEdits(agsResponse, fsclient.getPortalItemId());

				return agsResponse;
			}

			protected Map<String, Object> requestAttributes(AGSResponse response) {
				return RUtil.toMap("featureServiceClient", fsclient, "applyEditsResponse", response.toResponseJson());
			}
		};
		template.execute();

	}

	/**
	 * Creates a replica, POST only. The client is stored on the request, while the template map
	 * exposes only the response JSON under createReplicaResponse.
	 */
	private void createReplica(RRequest rreq, String serviceName) throws IOException, ServletException {
		final FeatureServiceClient fsclient = new FeatureServiceClient(serviceName);
		rreq.set("featureServiceClient", fsclient);

		RView view = RView.newInstance(ClientAppUtil.clientFilePath("/featureserver/createReplica.jsp"),
				"Create Replica : (" + serviceName + ")");
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		cfg.postOnly(true);

		cfg.paramsErrorMessage("Unable to create replica");
		cfg.executionErrorMessage("Error creating replica");

		OperationTemplate template = new OperationTemplate(cfg) {
			protected AGSResponse doOperation(JSONObject params) {
				AGSInput input = ClientAppUtil.createAGSInput(rreq);
				// Built per call from the incoming request by joining the absolute base URL and
				// the base context URL, both asked for with true. The service therefore receives a
				// context URL that matches this request.
				String requestContextUrl = RUtil.absoluteBaseUrl(rreq, true) + ClientUrlUtil.baseContextUrl(rreq, true);
				input.updateRequestContextUrl(requestContextUrl);
				
				return fsclient.handleRequest("", "createReplica", params, input);
			}

			protected Map<String, Object> requestAttributes(AGSResponse response) {
				return RUtil.toMap("createReplicaResponse", response.toResponseJson());
			}
		};
		template.execute();
	}

	/**
	 * Unregisters a replica, POST only, with the same context URL setup as createReplica. Unlike
	 * createReplica, it does not set featureServiceClient on the request.
	 */
	private void unregisterReplica(RRequest rreq, String serviceName) throws IOException, ServletException {
		final FeatureServiceClient fsclient = new FeatureServiceClient(serviceName);

		RView view = RView.newInstance(ClientAppUtil.clientFilePath("/featureserver/unregisterReplica.jsp"),
				"Unregister Replica : (" + serviceName + ")");
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		cfg.postOnly(true);

		cfg.paramsErrorMessage("Unable to unregister replica");
		cfg.executionErrorMessage("Error unregistering replica");

		OperationTemplate template = new OperationTemplate(cfg) {
			protected AGSResponse doOperation(JSONObject params) {
				AGSInput input = ClientAppUtil.createAGSInput(rreq);
				String requestContextUrl = RUtil.absoluteBaseUrl(rreq, true) + ClientUrlUtil.baseContextUrl(rreq, true);
				input.updateRequestContextUrl(requestContextUrl);
				
				return fsclient.handleRequest("", "unregisterReplica", params, input);
			}

			protected Map<String, Object> requestAttributes(AGSResponse response) {
				return RUtil.toMap("unregisterReplicaResponse", response.toResponseJson());
			}
		};
		template.execute();

	}
	
	/**
	 * Synchronizes a replica, POST only. It sets the context URL as createReplica does and stores
	 * the client on the request.
	 */
	private void synchronizeReplica(String serviceName, RRequest rreq) throws ServletException, IOException {
		RView view = RView.newInstance(ClientAppUtil.clientFilePath("/featureserver/synchronizereplica.jsp"),
				"Synchronize Replica : (" + serviceName + ")");

		final FeatureServiceClient fsclient = new FeatureServiceClient(serviceName);
		rreq.set("featureServiceClient", fsclient);
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		cfg.postOnly(true);

		cfg.paramsErrorMessage("Unable to perform synchronize Replica operation");
		cfg.executionErrorMessage("Error performing synchronize Replica operation");

		OperationTemplate template = new OperationTemplate(cfg) {
			protected AGSResponse doOperation(JSONObject params) {
				AGSInput input = ClientAppUtil.createAGSInput(rreq);
				String requestContextUrl = RUtil.absoluteBaseUrl(rreq, true) + ClientUrlUtil.baseContextUrl(rreq, true);
				input.updateRequestContextUrl(requestContextUrl);
				
				AGSResponse agsResponse = fsclient.handleRequest("", "synchronizeReplica", params, input);
				// Edit metrics are recorded for the synchronize response before it is returned, as
				// applyEdits does on its untrimmed path.
				FeatureServerMetricCollector.recordEdits(agsResponse, fsclient.getPortalItemId());
				return agsResponse;
			}

			protected Map<String, Object> requestAttributes(AGSResponse response) {
				return RUtil.toMap("synchronizeReplica", response.toResponseJson());
			}
		};
		template.execute();
	}

	@SuppressWarnings("unused")
	private void redefineReplica(String serviceName, RRequest rreq) throws ServletException, IOException {
		RView view = RView.newInstance(ClientAppUtil.clientFilePath("/featureserver/redefineReplica.jsp"),
				"Redefine Replica : (" + serviceName + ")");

		final FeatureServiceClient fsclient = new FeatureServiceClient(serviceName);
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		cfg.postOnly(true);

		cfg.paramsErrorMessage("Unable to perform redefine Replica operation");
		cfg.executionErrorMessage("Error performing redefine Replica operation");

		OperationTemplate template = new OperationTemplate(cfg) {
			protected AGSResponse doOperation(JSONObject params) {
				AGSInput input = ClientAppUtil.createAGSInput(rreq);
				String requestContextUrl = RUtil.absoluteBaseUrl(rreq, true) + ClientUrlUtil.baseContextUrl(rreq, true);
				input.updateRequestContextUrl(requestContextUrl);
				
				return fsclient.handleRequest("", "redefineReplica", params, input);
			}

			protected Map<String, Object> requestAttributes(AGSResponse response) {
				return RUtil.toMap("redefineReplica", response.toResponseJson());
			}
		};
		template.execute();
	}

	/**
	 * Serves the footprints feature collection without a template or format check. Service info
	 * and item info are set as request attributes, jspPage names the inner page, and the JSON
	 * response is written from callback.jsp.
	 */
	private void getFeatureCollection(RRequest rreq, String serviceName) throws ServletException, IOException {
		FeatureServiceClient client = new FeatureServiceClient(serviceName);
		JSONObject serviceInfo = client.featureServiceResource();

		// Here adminServiceInfo is removed, whereas featureServer removes adminClientInfo.
		serviceInfo.remove("adminServiceInfo");
		
		rreq.set("serviceInfo", serviceInfo);
		rreq.set("itemInfo", client.getItemInfo());

		// jspPage has to be set before writeJsonResponseFromJsp is called.
		rreq.set("jspPage", "/includes/featureCollection.jsp");
		ClientAppUtil.writeJsonResponseFromJsp(rreq,
				ClientAppUtil.clientFilePath("/includes/callback.jsp"));
	
	}

	/**
	 * Runs queryDataElements in HTML or JSON. The template map holds only the response JSON, under
	 * queryDataElements, and no client.
	 */
	private void queryDataElements(RRequest rreq, String serviceName) throws IOException, ServletException {
		RView view = RView.newInstance(ClientAppUtil.clientFilePath("/featureserver/queryDefinitions.jsp"),
				"Query Data Elements : (" + serviceName + ")");

		final FeatureServiceClient fsclient = new FeatureServiceClient(serviceName);
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);

		cfg.paramsErrorMessage("Unable to perform Query DataElements operation");
		cfg.executionErrorMessage("Error performing Query DataElements operation");

		OperationTemplate template = new OperationTemplate(cfg) {
			protected AGSResponse doOperation(JSONObject params) {
				return fsclient.handleRequest("", "queryDataElements", params, ClientAppUtil.createAGSInput(rreq));
			}

			protected Map<String, Object> requestAttributes(AGSResponse response) {
				return RUtil.toMap("queryDataElements", response.toResponseJson());
			}
		};
		template.execute();
	}

	
	/**
	 * Serves the /views sub-resource through StaticResourceTemplate. Unlike featureServer, the
	 * service ETag is set unconditionally, whatever the format or security setting.
	 */
	private void views(RRequest rreq, String serviceName) throws IOException, ServletException {
		final FeatureServiceClient fsclient = new FeatureServiceClient(serviceName);
		RView view = RView.newInstanceWithDefaultJsonUrl(
				ClientAppUtil.clientFilePath("/featureserver/views.jsp"),
				"Views : (" + serviceName + ")");

		StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		
		cfg.etag(fsclient.getServiceETag());
		
		StaticResourceTemplate template = new StaticResourceTemplate(cfg) {
			@Override
			protected Map<String, Object> requestAttributes(JSONObject response) {
				return RUtil.toMap("featureServiceClient", fsclient, "views", response);
			}

			@Override
			protected JSONObject doResource() {
				AGSResponse agsResponse = null;

				// The sub-resource path is given with null operation and null parameters, so no
				// request parameters are forwarded.
				agsResponse = fsclient.handleRequest("/views", null, null,
						ClientAppUtil.createAGSInput(rreq));

				// A null service response leaves the resource null, and the template decides how
				// to answer.
				if (agsResponse != null) {
					return agsResponse.toResponseJson();
				}

				return null;
			}
		};
		template.execute();
	}
	

	/**
	 * Serves the /sources sub-resource the same way as views. It always sets the service ETag,
	 * forwards no parameters and exposes the result under sources.
	 */
	private void sources(RRequest rreq, String serviceName) throws IOException, ServletException {
		final FeatureServiceClient fsclient = new FeatureServiceClient(serviceName);
		RView view = RView.newInstanceWithDefaultJsonUrl(
				ClientAppUtil.clientFilePath("/featureserver/sources.jsp"),
				"Sources : (" + serviceName + ")");

		StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		
		
		cfg.etag(fsclient.getServiceETag());
		
		
		StaticResourceTemplate template = new StaticResourceTemplate(cfg) {
			@Override
			protected Map<String, Object> requestAttributes(JSONObject response) {
				return RUtil.toMap("featureServiceClient", fsclient, "sources", response);
			}

			@Override
			protected JSONObject doResource() {
				AGSResponse agsResponse = null;

				agsResponse = fsclient.handleRequest("/sources", null, null,
						ClientAppUtil.createAGSInput(rreq));

				if (agsResponse != null) {
					return agsResponse.toResponseJson();
				}

				return null;
			}
		};
		template.execute();
	}
	

	/**
	 * Serves the /relationships sub-resource the same way as views. It always sets the service
	 * ETag, forwards no parameters and exposes the result under relationships.
	 */
	private void relationships(RRequest rreq, String serviceName) throws IOException, ServletException {
		final FeatureServiceClient fsclient = new FeatureServiceClient(serviceName);
		RView view = RView.newInstanceWithDefaultJsonUrl(
				ClientAppUtil.clientFilePath("/featureserver/relationships.jsp"),
				"Relationships : (" + serviceName + ")");

		StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		
		
		cfg.etag(fsclient.getServiceETag());
		
		
		StaticResourceTemplate template = new StaticResourceTemplate(cfg) {
			@Override
			protected Map<String, Object> requestAttributes(JSONObject response) {
				return RUtil.toMap("featureServiceClient", fsclient, "relationships", response);
			}

			@Override
			protected JSONObject doResource() {
				AGSResponse agsResponse = null;

				agsResponse = fsclient.handleRequest("/relationships", null, null,
						ClientAppUtil.createAGSInput(rreq));

				if (agsResponse != null) {
					return agsResponse.toResponseJson();
				}

				return null;
			}
		};
		template.execute();
	}
	

	/**
	 * Runs queryContingentValues and adds PBF to the HTML and JSON formats. For custom-data
	 * services only the error texts change.
	 */
	private void queryContingentValues(RRequest rreq, String serviceName) throws IOException, ServletException {
		final FeatureServiceClient fsclient = new FeatureServiceClient(serviceName);
		rreq.set("featureServiceClient", fsclient);

		RView view = RView.newInstance(
				ClientAppUtil.clientFilePath("/featureserver/fsQueryContingentValues.jsp"),
				"Query Contingent Values : (" + serviceName + ")");
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON, RFormat.PBF);

		if (fsclient.isCustomdataService()) {
			cfg.paramsErrorMessage("Query Contingent Values operation is not supported");
			cfg.executionErrorMessage("Query Contingent Values is not supported");
		} else {
			cfg.paramsErrorMessage("Unable to perform queryContingentValues operation");
			cfg.executionErrorMessage("Error performing queryContingentValues operation");
		}

		OperationTemplate template = new OperationTemplate(cfg) {
			protected AGSResponse doOperation(JSONObject params) {
				return fsclient.handleRequest("", "queryContingentValues", params,
						ClientAppUtil.createAGSInput(rreq));
			}

			protected Map<String, Object> requestAttributes(AGSResponse response) {
				return RUtil.toMap("featureServiceClient", fsclient, "queryContingentValuesResponse",
						response.toResponseJson());
			}

			// When the service returns an error while PBF was requested, the format is switched to
			// JSON before the default handling, so the error is written as JSON rather than
			// protobuf. A successful PBF response keeps its format.
			protected void handleResponse(AGSResponse response) throws ServletException, IOException {
				if (response.isErrorResponse() && rreq.getFormat() == RFormat.PBF) {
					rreq.setFormat(RFormat.JSON);
				}

				super.handleResponse(response);
			}
		};
		template.execute();

	}
	

	/**
	 * Runs append and answers in HTML or JSON. In read-only mode it never gets here, because
	 * service blocks it earlier.
	 */
	private void append(RRequest rreq, String serviceName) throws ServletException, IOException {
		final FeatureServiceClient fsClient = new FeatureServiceClient(serviceName);
		
		RView view = RView.newInstance(ClientAppUtil.clientFilePath("/featureserver/fsappend.jsp"), "Append");
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);

		cfg.paramsErrorMessage("Unable to perform append operation");
		cfg.executionErrorMessage("Error performing append operation");
		
		OperationTemplate template = new OperationTemplate(cfg) {
			protected AGSResponse doOperation(JSONObject params) {
				params.optString("appendItemId");
				String portalItemUrl = ClientAppUtil.getPortalItemUrl();
				// JSONObject.put replaces any client-sent portalItemUrl, portalToken or serverKey
				// of the same name with the server's own values.
				params.put("portalItemUrl", portalItemUrl);
				
				// The caller's token taken from the request is passed on to the service as
				// portalToken.
				String t = RUtil.getTokenFromRequest(rreq);
				params.put("portalToken", t);
				
				params.put("serverKey", ClientAppUtil.getPortalServerKey());
				return fsClient.handleRequest("", "append", params, ClientAppUtil.createAGSInput(rreq));
			}

			protected Map<String, Object> requestAttributes(AGSResponse response) {
				return RUtil.toMap("serviceClient", fsClient, "response", response.toResponseJson());
			}
		};
		
		template.execute();
	}

	/**
	 * Serves the /serverGen sub-resource the same way as views. It always sets the service ETag,
	 * forwards no parameters and exposes the result under serverGen.
	 */
	private void serverGen(RRequest rreq, String serviceName) throws IOException, ServletException {
		final FeatureServiceClient fsclient = new FeatureServiceClient(serviceName);
		RView view = RView.newInstanceWithDefaultJsonUrl(
				ClientAppUtil.clientFilePath("/featureserver/serverGen.jsp"),
				"serverGen : (" + serviceName + ")");

		StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		
		
		cfg.etag(fsclient.getServiceETag());
		
		
		StaticResourceTemplate template = new StaticResourceTemplate(cfg) {
			@Override
			protected Map<String, Object> requestAttributes(JSONObject response) {
				return RUtil.toMap("featureServiceClient", fsclient, "serverGen", response);
			}

			@Override
			protected JSONObject doResource() {
				AGSResponse agsResponse = null;

				agsResponse = fsclient.handleRequest("/serverGen", null, null,
						ClientAppUtil.createAGSInput(rreq));
				
				if (agsResponse != null) {
					return agsResponse.toResponseJson();
				}

				return null;
			}
		};
		template.execute();
	}
	

}
