/*
 * Handles a knowledge service's graph resource and four operations on it. service runs the
 * owner-role check, then dispatches query, reserveObjectIds, applyEdits or search, or renders the
 * graph page when no operation is named. Each operation builds a view, a KnowledgeServiceClient
 * for the service and an OperationTemplate config. It then runs an anonymous template that
 * forwards the parameters to the client and publishes the client and the result as request
 * attributes. Query and search pass PBF stream responses to StreamUtils instead of the base
 * handling. applyEdits calls the service only for formats other than HTML and JSON.
 */
package com.esri.arcgis.rest.handler.knowledgeserver;

import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.RView;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.templates.OperationTemplate;
import com.esri.arcgis.rest.handler.templates.StaticResourceTemplate;
import com.esri.arcgis.rest.handler.util.ClientAppUtil;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.knowledgeserver.KnowledgeServiceClient;
import com.esri.kgs.util.Utils;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

public final class GraphHandler implements RHandler {
	/**
	 * Remote resource path sent with query, applyEdits and search; reserveObjectIds sends an empty
	 * path instead.
	 */
	private static final String BASE_DIRECTORY    = "/knowledgeserver/graph";
	private static final String GRAPH_RESOURCE_PATH = "/graph/";

	@Override
	public void service(final RRequest rreq) throws IOException, ServletException {
		final String serviceName = rreq.getNamedToken("serviceName");
		// Runs before dispatch, so every branch, including the invalid-URL one, goes through this
		// check first.
		ClientAppUtil.verifyAndAddOwnerRole(rreq);
		if (rreq.isOperation("query")) {
			query(rreq, serviceName);
		} else if (rreq.isOperation("reserveObjectIds")) {
			reserveObjectIDs(rreq, serviceName);
		} else if (rreq.isOperation("applyEdits")) {
			applyEdits(rreq, serviceName);
		} else if (rreq.isOperation("search")) {
			search(rreq, serviceName);
		} else if (Utils.isNullOrEmpty(rreq.getNamedToken(RRequest.OPERATION_TOKEN))) {
			getGraphResource(rreq, serviceName);
		} else {
			rreq.throwInvalidUrlHE(true);
		}
	}

	private void getGraphResource(final RRequest rreq, final String serviceName) throws IOException, ServletException {
		final RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath(BASE_DIRECTORY + "/graph.jsp"),
				"Graph (" + serviceName + ")");
		
		final StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);

		new StaticResourceTemplate(cfg) {
			// Both hooks return null, so this handler builds no resource JSON or request
			// attributes for the graph page.
			@Override
			protected JSONObject doResource() { 
				return null;
			}

			@Override
			protected Map<String, Object> requestAttributes(final JSONObject resourceJSON) {
				return null;
			}
		}.execute();
	}

	private void query(final RRequest rreq, final String serviceName) throws IOException, ServletException {
		final RView view = RView.newInstance(ClientAppUtil.clientFilePath(BASE_DIRECTORY + "/query.jsp"), "Query : (" + serviceName + ")");
		
		final KnowledgeServiceClient ksclient = new KnowledgeServiceClient(serviceName);
		// The setters are chained here, which works because each returns the Config; postOnly is
		// not called for query.
		final OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view)
				.supportedFormats(RFormat.HTML, RFormat.PBF)
				.paramsErrorMessage("Unable to perform query operation")
				.executionErrorMessage("Error performing query operation");
		

		new OperationTemplate(cfg) {
			// Holds the response decoded as text; it is set in handleResponse and read by
			// requestAttributes, so it stays null until the buffered branch runs.
			private String htmlResponse;
			@Override protected AGSResponse doOperation(JSONObject paramsJSON) {
				// Unlike the other operations, query passes the request's format name to
				// createAGSInput.
				return ksclient.handleRequest(GRAPH_RESOURCE_PATH, "query", paramsJSON,
						ClientAppUtil.createAGSInput(rreq, rreq.getFormat().getName()));
			}

			@Override protected Map<String, Object> requestAttributes(final AGSResponse response) {
				// Publishes the decoded text rather than response.toResponseJson() under
				// "queryResponse".
				return RUtil.toMap("knowledgeServiceClient",  ksclient, "queryResponse", htmlResponse);
			}
			@Override
			protected void handleResponse(AGSResponse response) throws ServletException, IOException {
				ClientAppUtil.setCacheControlHeaders(ksclient, rreq);
					// Both conditions must hold, so a stream response requested as HTML still
					// takes the buffered branch and is decoded as text.
					if (response.isStreamResponse() && rreq.getFormat() == RFormat.PBF) {
					StreamUtils.handleStreamResponse(rreq, response);
				} else {
					// Decoded as UTF-8 before super.handleResponse, so any requestAttributes call
					// made during the base handling sees this text instead of null.
					htmlResponse = new String(response.getResponse(), StandardCharsets.UTF_8);
					super.handleResponse(response);
				}
			}
		}.execute();
	}

	private void reserveObjectIDs(final RRequest rreq, final String serviceName) throws IOException, ServletException {
		RUtil.logger().finest("In KGS Graph reserveObjectIDs");
		final KnowledgeServiceClient ksclient = new KnowledgeServiceClient(serviceName);
		// Unlike the other operations, this one accepts HTML or JSON rather than PBF, and sets no
		// cache headers because handleResponse is not overridden.
		final RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath(BASE_DIRECTORY + "/reserveobjectids.jsp"), "ReserveObjectIds: (" + serviceName + ")");
		final OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		cfg.postOnly(true);
		cfg.paramsErrorMessage("Unable to reserve objectIDs");
		cfg.executionErrorMessage("Error reserving objectIDs");

		new OperationTemplate(cfg) {
			@Override protected AGSResponse doOperation(JSONObject paramsJSON) {
				// Sent with an empty resource path rather than GRAPH_RESOURCE_PATH.
				return ksclient.handleRequest("", "reserveObjectIds", paramsJSON, ClientAppUtil.createAGSInput(rreq));
			}
			@Override
			protected Map<String, Object> requestAttributes(final AGSResponse response) {
				return RUtil.toMap("knowledgeServiceClient",  ksclient, "response", response.toResponseJson());
			}
		}.execute();
	}

	private void applyEdits(final RRequest rreq, final String serviceName) throws IOException, ServletException {
		RUtil.logger().finest("In KGS Graph applyEdits");
		final KnowledgeServiceClient ksclient = new KnowledgeServiceClient(serviceName);
		final RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath(BASE_DIRECTORY + "/applyedits.jsp"), "ApplyEdits: (" + serviceName + ")");
		final OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.PBF);
		cfg.postOnly(true);
		cfg.paramsErrorMessage("Unable to apply edits");
		cfg.executionErrorMessage("Unable to apply edits");

		new OperationTemplate(cfg) {
			@Override protected AGSResponse doOperation(final JSONObject paramsJSON) {
				// Only formats other than HTML and JSON reach the service, which with the
				// configured formats leaves PBF. For HTML or JSON, no remote call is made and a
				// local message is returned instead.
				if (rreq.getFormat() != RFormat.HTML && rreq.getFormat() != RFormat.JSON) {
					return ksclient.handleRequest(GRAPH_RESOURCE_PATH, "applyEdits", paramsJSON, ClientAppUtil.createAGSInput(rreq));
				} else {
					final JSONObject emptyJson = new JSONObject("{\"message\":\"this format is currently not supported.\"}");
					// The message JSON is turned into bytes and wrapped as an AGSResponse, so the
					// rest of the template handles it like a result from the service.
					return AGSResponse.newInstance(emptyJson.toString().getBytes(), "");
				}
			}
			@Override protected Map<String, Object> requestAttributes(final AGSResponse response) {
				return RUtil.toMap("knowledgeServiceClient",  ksclient, "applyEditsResponse", response.toResponseJson());
			}
			@Override
			protected void handleResponse(AGSResponse response) throws ServletException, IOException {
				ClientAppUtil.setCacheControlHeaders(ksclient, rreq);
				super.handleResponse(response);
			}
		}.execute();
	}

	private void search(final RRequest rreq, final String serviceName) throws IOException, ServletException {
		RUtil.logger().finest("In KGS Graph search");
		final KnowledgeServiceClient ksclient = new KnowledgeServiceClient(serviceName);
		final RView view = RView.newInstance(ClientAppUtil.clientFilePath(BASE_DIRECTORY + "/search.jsp"), "Search : (" + serviceName + ")");
		final OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.PBF);
		// As with query, postOnly is not called for search.
		cfg.paramsErrorMessage("Unable to perform search operation");
		cfg.executionErrorMessage("Error performing search operation");

		new OperationTemplate(cfg) {
			@Override	protected AGSResponse doOperation(JSONObject paramsJSON) {
				return ksclient.handleRequest(GRAPH_RESOURCE_PATH, "search", paramsJSON,
						ClientAppUtil.createAGSInput(rreq));
			}
			@Override	protected Map<String, Object> requestAttributes(final AGSResponse response) {
				return RUtil.toMap("knowledgeServiceClient",  ksclient, "searchResponse", response.toResponseJson());
			}
			@Override
			protected void handleResponse(AGSResponse response) throws ServletException, IOException {
				ClientAppUtil.setCacheControlHeaders(ksclient, rreq);
				// Same stream rule as query; a non-stream or non-PBF result takes the base
				// handling, with its JSON published as "searchResponse".
				if (response.isStreamResponse() && rreq.getFormat() == RFormat.PBF) {
					StreamUtils.handleStreamResponse(rreq, response);
				} else {
					super.handleResponse(response);
				}
			}
		}.execute();
	}
}
