/*
 * Handles knowledge service data transfer requests. After verifyAndAddOwnerRole, the "export"
 * operation runs through an OperationTemplate, an empty operation token shows a static HTML page,
 * and any other token raises an invalid URL error. export is POST-only, accepts PBF and HTML,
 * sends parameters and the format name to the service's data transfer path, and passes the answer
 * to the page as UTF-8 text when the format is HTML.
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

public final class DataTransferHandler implements RHandler {

	/**
	 * Directory of the JSP views for data transfer.
	 */
	private static final String BASE_DIRECTORY = "/knowledgeserver/datatransfer";
	/**
	 * Resource path given to the service for export; the operation name is passed separately.
	 */
	private static final String DATA_TRANSFER_RESOURCE_PATH = "/datatransfer/";

	@Override
	public void service(final RRequest rreq) throws IOException, ServletException {
		final String serviceName = rreq.getNamedToken("serviceName");

		// The role check precedes dispatch, so it covers export and the resource page alike.
		ClientAppUtil.verifyAndAddOwnerRole(rreq);

		if (rreq.isOperation("export")) {
			export(rreq, serviceName);
		} else if (Utils.isNullOrEmpty(rreq.getNamedToken(RRequest.OPERATION_TOKEN))) {
			dataTransferResource(rreq, serviceName);
		} else {
			rreq.throwInvalidUrlHE(true);
		}
	}

	private void dataTransferResource(final RRequest rreq, final String serviceName) throws IOException, ServletException {
		final RView view = RView.newInstance(ClientAppUtil.clientFilePath(BASE_DIRECTORY + "/datatransfer.jsp"),
		                                     "Data Transfer (" + serviceName + ")");

		StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
		// The resource page is HTML only, and neither doResource nor requestAttributes supplies
		// data.
		cfg.supportedFormats(RFormat.HTML);

		new StaticResourceTemplate(cfg) {
			@Override
			protected Map<String, Object> requestAttributes(JSONObject response) {
				return null;
			}

			@Override
			protected JSONObject doResource() {
				return null;
			}
		}.execute();
	}

	private void export(final RRequest rreq, final String serviceName) throws IOException, ServletException {
		RUtil.logger().finest("In KGS Export");
		final KnowledgeServiceClient ksclient = new KnowledgeServiceClient(serviceName);
		final RView view = RView.newInstance(ClientAppUtil.clientFilePath(BASE_DIRECTORY + "/export.jsp"),
		                                     "Export : (" + serviceName + ")");
		// Chained config: POST-only, PBF or HTML, with custom parameter and execution error
		// messages.
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view)
		                                       .postOnly(true).supportedFormats(RFormat.PBF, RFormat.HTML)
		                                       .paramsErrorMessage("Unable to perform export operation")
		                                       .executionErrorMessage("Error performing export operation");
		new OperationTemplate(cfg) {
			private String htmlResponse;

			@Override
			protected AGSResponse doOperation(JSONObject params) {
				// The request's format name goes to createAGSInput, as in the client-data and
				// query-data-model calls.
				return ksclient.handleRequest(DATA_TRANSFER_RESOURCE_PATH, "export", params,
						ClientAppUtil.createAGSInput(rreq, rreq
								.getFormat().getName()));
			}

			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response) {
				// exportResponse holds the decoded text for HTML requests and is null for PBF.
				return RUtil.toMap("knowledgeServiceClient", ksclient,
						"exportResponse", htmlResponse);
			}

			@Override
			protected void handleResponse(AGSResponse response)
					throws ServletException, IOException {
				ClientAppUtil.setCacheControlHeaders(ksclient, rreq);
				if (rreq.getFormat() == RFormat.HTML) {
					// Set before super.handleResponse so requestAttributes can hand the text to
					// the export page.
					htmlResponse = new String(response.getResponse(), StandardCharsets.UTF_8);
				}
				super.handleResponse(response);
			}
		}.execute();
	}
}//End DataTransferHandler class
