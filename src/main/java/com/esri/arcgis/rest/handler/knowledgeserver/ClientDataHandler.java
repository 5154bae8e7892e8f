/*
 * Routes knowledge service client-data requests. After verifyAndAddOwnerRole, the operation token
 * selects upsert, delete or fetch; an empty token shows the client-data resource page, and any
 * other token raises an invalid URL error. Each branch builds a KnowledgeServiceClient and a JSP
 * view, configures an OperationTemplate, and overrides doOperation to send the parameters to the
 * service's client-data path under an operation name. requestAttributes exposes the result to the
 * page, and handleResponse sets cache-control headers before the template's default handling. All
 * branches accept PBF and HTML; upsert and delete are POST-only.
 */
package com.esri.arcgis.rest.handler.knowledgeserver;

import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.RView;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.templates.OperationTemplate;
import com.esri.arcgis.rest.handler.util.ClientAppUtil;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.knowledgeserver.KnowledgeServiceClient;
import com.esri.kgs.util.Utils;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

public final class ClientDataHandler implements RHandler {

	/**
	 * Directory of the JSP views, resolved through ClientAppUtil.clientFilePath.
	 */
	private static final String BASE_DIRECTORY = "/knowledgeserver/clientdata";
	/**
	 * Resource path given to the service on every client-data call; the operation name travels as
	 * a separate argument.
	 */
	private static final String CLIENT_DATA_RESOURCE_PATH = "/clientdata/";

	@Override
	public void service(final RRequest rreq) throws IOException, ServletException {
		final String serviceName = rreq.getNamedToken("serviceName");
		// The role check runs before dispatch, so it covers every operation and the resource page.
		ClientAppUtil.verifyAndAddOwnerRole(rreq);

		if (rreq.isOperation("upsert")) {
			upsert(rreq, serviceName);
		} else if (rreq.isOperation("delete")) {
			delete(rreq, serviceName);
		} else if (rreq.isOperation("fetch")) {
			fetch(rreq, serviceName);
		} else if (Utils.isNullOrEmpty(rreq.getNamedToken(RRequest.OPERATION_TOKEN))) {
			clientDataResource(rreq, serviceName);
		} else {
			rreq.throwInvalidUrlHE(true);
		}
	}

	private void clientDataResource(final RRequest rreq, final String serviceName) throws IOException, ServletException {
		RUtil.logger().finest("In KGS Client Data");
		final KnowledgeServiceClient ksclient = new KnowledgeServiceClient(serviceName);
		final RView view = RView.newInstance(ClientAppUtil.clientFilePath(BASE_DIRECTORY + "/clientdata.jsp"),
		                                     "Client Data (" + serviceName + ")");
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.PBF, RFormat.HTML);
		// Only the resource page allows an empty query string; the operations keep the template's
		// default.
		cfg.emptyQueryStringAllowed(true);

		new OperationTemplate(cfg) {
			// Set in handleResponse only for HTML and read by requestAttributes, so it stays null
			// for PBF.
			private String htmlResponse;

			@Override
			protected AGSResponse doOperation(JSONObject params) {
				// Empty operation name, and the request's format name is passed to createAGSInput,
				// unlike the upsert, delete and fetch calls.
				return ksclient.handleRequest(CLIENT_DATA_RESOURCE_PATH, "", params,
				                              ClientAppUtil.createAGSInput(rreq, rreq.getFormat().getName()));
			}

			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response) {
				return RUtil.toMap("knowledgeServiceClient", ksclient,
				             "clientDataKeysResponse", htmlResponse);
			}

			@Override
			protected void handleResponse(AGSResponse response) throws ServletException, IOException {
				ClientAppUtil.setCacheControlHeaders(ksclient, rreq);
				if (rreq.getFormat() == RFormat.HTML) {
					// The service bytes are decoded as UTF-8 so the HTML page receives them as
					// text under clientDataKeysResponse.
					htmlResponse = new String(response.getResponse(), StandardCharsets.UTF_8);
				}

				super.handleResponse(response);
			}
		}.execute();
	}

	private void upsert(final RRequest rreq, final String serviceName) throws IOException, ServletException {
		RUtil.logger().finest("In KGS Client Data Upsert");
		final KnowledgeServiceClient ksclient = new KnowledgeServiceClient(serviceName);
		final RView view = RView.newInstance(ClientAppUtil.clientFilePath(BASE_DIRECTORY + "/upsert.jsp"), "Upsert Client Data : (" + serviceName + ")");
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.PBF, RFormat.HTML);
		// Upsert changes data, and postOnly restricts it to POST requests.
		cfg.postOnly(true);
		cfg.paramsErrorMessage("Unable to perform upsert client data operation");
		cfg.executionErrorMessage("Error performing upsert client data operation");
		new OperationTemplate(cfg) {

			@Override
			protected AGSResponse doOperation(JSONObject params) {
				return ksclient.handleRequest(CLIENT_DATA_RESOURCE_PATH, "upsert", params,
				                              ClientAppUtil.createAGSInput(rreq));
			}

			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response) {
				// The page receives the service answer as JSON under upsertClientDataResponse.
				return RUtil.toMap("knowledgeServiceClient", ksclient,
				             "upsertClientDataResponse", response.toResponseJson());
			}

			@Override
			protected void handleResponse(AGSResponse response) throws ServletException, IOException {
				ClientAppUtil.setCacheControlHeaders(ksclient, rreq);
				super.handleResponse(response);
			}
		}.execute();
	}

	private void delete(final RRequest rreq, final String serviceName) throws IOException, ServletException {
		RUtil.logger().finest("In KGS Client Data Delete");
		final KnowledgeServiceClient ksclient = new KnowledgeServiceClient(serviceName);
		final RView view = RView.newInstance(ClientAppUtil.clientFilePath(BASE_DIRECTORY + "/delete.jsp"),
		                                     "Delete Client Data : (" + serviceName + ")");
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.PBF, RFormat.HTML);
		// Delete is POST-only too, like upsert.
		cfg.postOnly(true);

		cfg.paramsErrorMessage("Unable to perform delete client data operation");
		cfg.executionErrorMessage("Error performing delete client data operation");

		new OperationTemplate(cfg) {
			@Override
			protected AGSResponse doOperation(JSONObject params) {
				return ksclient.handleRequest(CLIENT_DATA_RESOURCE_PATH, "delete", params,
				                              ClientAppUtil.createAGSInput(rreq));
			}

			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response) {
				return RUtil.toMap("knowledgeServiceClient", ksclient,
				             "deleteClientDataResponse", response.toResponseJson());
			}

			@Override
			protected void handleResponse(AGSResponse response) throws ServletException, IOException {
				ClientAppUtil.setCacheControlHeaders(ksclient, rreq);
				super.handleResponse(response);
			}
		}.execute();
	}

	private void fetch(final RRequest rreq, final String serviceName) throws IOException, ServletException {
		RUtil.logger().finest("In KGS Client Data Fetch");
		final KnowledgeServiceClient ksclient = new KnowledgeServiceClient(serviceName);
		final RView view = RView.newInstance(ClientAppUtil.clientFilePath(BASE_DIRECTORY + "/fetch.jsp"),
		                                     "Fetch Client Data : (" + serviceName + ")");
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.PBF, RFormat.HTML);
		cfg.paramsErrorMessage("Unable to perform fetch operation");
		cfg.executionErrorMessage("Error performing fetch operation");

		new OperationTemplate(cfg) {
			@Override
			protected AGSResponse doOperation(JSONObject params) {
				// Fetch has no postOnly setting, so it keeps the template's default method
				// handling.
				return ksclient.handleRequest(CLIENT_DATA_RESOURCE_PATH, "fetch", params,
				                              ClientAppUtil.createAGSInput(rreq));
			}

			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response) {
				return RUtil.toMap("knowledgeServiceClient", ksclient,
				             "fetchClientDataResponse", response.toResponseJson());
			}

			@Override
			protected void handleResponse(AGSResponse response) throws ServletException, IOException {
				ClientAppUtil.setCacheControlHeaders(ksclient, rreq);
				// A streamed answer in PBF format is written by StreamUtils and skips the
				// template. A non-stream answer, or any HTML request, goes through
				// super.handleResponse.
				if (response.isStreamResponse() && rreq.getFormat() == RFormat.PBF) {
					StreamUtils.handleStreamResponse(rreq, response);
				} else {
					super.handleResponse(response);
				}
			}
		}.execute();
	}

}//End ClientDataHandler class
