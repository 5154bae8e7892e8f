/*
 * Routes data model requests for a knowledge service. After verifyAndAddOwnerRole, the operation
 * token selects queryDataModel or syncDataModel; an empty token shows the data model page, and any
 * other token raises an invalid URL error. Both operations use an OperationTemplate that calls the
 * service with an empty resource path and sets cache-control headers before default handling.
 * queryDataModel passes the format name and decodes HTML answers as text. syncDataModel is
 * POST-only. The data model page is a StaticResourceTemplate serving HTML or JSON with no resource
 * data.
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

public final class DataModelHandler implements RHandler {
	/**
	 * Directory of the JSP views for every data model page.
	 */
	private static final String baseDirectory = "/knowledgeserver/datamodel";

	@Override
	public void service(final RRequest rreq) throws IOException, ServletException {
		final String serviceName = rreq.getNamedToken("serviceName");
		// Runs before dispatch, so the role check covers both operations and the page.
		ClientAppUtil.verifyAndAddOwnerRole(rreq);

		if (rreq.isOperation("queryDataModel")) {
			queryDataModel(rreq, serviceName);
		} else if (rreq.isOperation("syncDataModel")) {
			syncDataModel(rreq, serviceName);
		} else if (Utils.isNullOrEmpty(rreq.getNamedToken(RRequest.OPERATION_TOKEN))) {
			dataModel(rreq, serviceName);
		} else {
			rreq.throwInvalidUrlHE(true);
		}
	}

	private void queryDataModel(final RRequest rreq, final String serviceName) throws IOException, ServletException {
		final RView view = RView.newInstance(ClientAppUtil.clientFilePath(baseDirectory + "/querydatamodel.jsp"),
		                                     "Query Data Model : (" + serviceName + ")");
		final KnowledgeServiceClient ksclient = new KnowledgeServiceClient(serviceName);
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.PBF);
		cfg.paramsErrorMessage("Unable to perform query operation");
		cfg.executionErrorMessage("Error performing query operation");
		new OperationTemplate(cfg) {
			private String htmlResponse;

			@Override
			protected AGSResponse doOperation(JSONObject params) {
				// An empty resource path sends the operation to the service root, unlike the
				// "/clientdata/" path of client-data calls.
				return ksclient.handleRequest("", "queryDataModel", params,
				                              ClientAppUtil.createAGSInput(rreq, rreq.getFormat().getName()));
			}

			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response) {
				// htmlResponse is filled in handleResponse only for HTML requests, so the
				// attribute is null for PBF.
				return RUtil.toMap("knowledgeServiceClient", ksclient,
				             "queryDataModelResponse", htmlResponse);
			}

			@Override
			protected void handleResponse(AGSResponse response) throws ServletException, IOException {
				ClientAppUtil.setCacheControlHeaders(ksclient, rreq);
				if (rreq.getFormat() == RFormat.HTML) {
					// Decoded as UTF-8 so the query page gets the service answer as text.
					htmlResponse = new String(response.getResponse(), StandardCharsets.UTF_8);
				}

				super.handleResponse(response);
			}
		}.execute();
	}

	private void syncDataModel(final RRequest rreq, final String serviceName) throws ServletException, IOException {
		final RView view = RView.newInstance(ClientAppUtil.clientFilePath(baseDirectory + "/syncDataModel.jsp"),
		                                     "Sync Data Model : (" + serviceName + ")");
		final KnowledgeServiceClient ksClient = new KnowledgeServiceClient(serviceName);
		// Each setter returns the config, which lets the calls chain. The operation is post-only.
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view)
		                                       .supportedFormats(RFormat.HTML, RFormat.PBF)
		                                       .paramsErrorMessage("Unable to perform Sync data model operation")
		                                       .executionErrorMessage("Error performing Sync data model operation")
		                                       .postOnly(true);
		new OperationTemplate(cfg) {

			@Override
			protected AGSResponse doOperation(JSONObject params) {
				// Sync uses the single-argument createAGSInput, so the format name is not passed
				// along as it is for queries.
				return ksClient.handleRequest("", "syncDataModel", params,
				                              ClientAppUtil.createAGSInput(rreq));
			}

			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response) {
				// The page receives the sync result as JSON under syncDataModelResponse.
				return RUtil.toMap("knowledgeServiceClient", ksClient,
				             "syncDataModelResponse", response.toResponseJson());
			}

			@Override
			protected void handleResponse(AGSResponse response) throws ServletException, IOException {
				ClientAppUtil.setCacheControlHeaders(ksClient, rreq);
				super.handleResponse(response);
			}
		}.execute();
	}

	private void dataModel(final RRequest rreq, final String serviceName) throws IOException, ServletException {
		// Built with newInstanceWithDefaultJsonUrl rather than newInstance; this is the only page
		// in the file that also offers JSON.
		final RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath(baseDirectory + "/datamodel.jsp"),
		                                                       "Data Model (" + serviceName + ")");
		StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		new StaticResourceTemplate(cfg) {
			@Override
			protected Map<String, Object> requestAttributes(JSONObject response) {
				// No extra request attributes and no resource JSON are supplied; the template
				// renders the view from the configuration alone.
				return null;
			}

			@Override
			protected JSONObject doResource() {
				return null;
			}
		}.execute();
	}
}//End DataModelHandler
