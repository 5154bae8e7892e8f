/*
 * Lists the attachment infos of one feature as HTML or JSON. service parses the layer and feature
 * ids as longs and applies the owner-role and application checks. attachments then renames the
 * layer breadcrumb, builds the JSP view and runs an OperationTemplate that queries the feature's
 * "attachments" path on the backend. requestAttributes hands both the client and the parsed
 * response JSON to the page.
 */
package com.esri.arcgis.rest.handler.featureserver;

import com.esri.arcgis.rest.framework.Breadcrumb;
import com.esri.arcgis.rest.framework.HttpException;
import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.RView;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.ClientRequestParser;
import com.esri.arcgis.rest.handler.templates.OperationTemplate;
import com.esri.arcgis.rest.handler.util.ClientAppUtil;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.featureserver.FeatureServiceClient;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

/**
 * Presents a list of attachment infos.
 */
public class FeatureServiceAttachmentsHandler implements RHandler {
	
	/**
	 * Executes the REST operation.
	 * 
	 * @param rreq
	 *            The request adapter.
	 * 
	 * @throws IOException
	 *             if an I/O error occurs
	 * @throws ServletException
	 *             if a servlet error occurs
	 */
	public void service(RRequest rreq) throws IOException, ServletException {
		String serviceName = rreq.getNamedToken("serviceName");
		long layerId = Long.parseLong(rreq.getNamedToken("layerId"));
		long featureId = Long.parseLong(rreq.getNamedToken("featureId"));
		ClientAppUtil.verifyAndAddOwnerRole(rreq);
		// Rejects the request with 403 when the calling application may not use this service.
		if (!ClientAppUtil.isAppIdAllowedForService(rreq)) {
			throw new HttpException(HttpServletResponse.SC_FORBIDDEN,
					"The service request is not allowed from this application");
		}
		attachments(rreq, serviceName, layerId, featureId);
	}
	
	//
	// Attachments //
	//

	private void attachments(RRequest rreq, String serviceName, long layerId,
			long featureId) throws IOException, ServletException {

		RUtil.logger().finest("In attachments");
		final FeatureServiceClient client = new FeatureServiceClient(serviceName);
		// Only HTML pages look up the layer's name for display; every other format uses the
		// numeric id as text, which avoids an extra lookup.
		String layerName = rreq.isFormatIn(RFormat.HTML) ? client.getLayerName(layerId) : Long.toString(layerId);
		// The breadcrumb is read from a request attribute stored under LAYER_BREADCRUMB; if that
		// attribute is absent, the next line throws NullPointerException.
		Breadcrumb layerBreadcrumb = (Breadcrumb) rreq
				.get(ClientRequestParser.LAYER_BREADCRUMB);
		layerBreadcrumb.setName(layerName);
		RView view = RView.newInstanceWithDefaultJsonUrl(
				ClientAppUtil.clientFilePath("/featureserver/fsattachments.jsp"),
				"Attachment Infos (Feature ID: " + featureId + ")");

		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		// The message shown when the backend call fails names the feature, not the attachment.
		cfg.executionErrorMessage("Feature (ID: " + featureId + ") not found");
		cfg.gatherParams(true);
		cfg.emptyQueryStringAllowed(true);

		new OperationTemplate(cfg) {
			
			@Override
			protected AGSResponse doOperation(JSONObject params) {
				return client.handleRequest("layers/" + layerId + "/features/"
						+ featureId + "/attachments", "", params, ClientAppUtil.createAGSInput(rreq));
			}
			
			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response) {
				// The response is parsed to JSON here so that the JSP receives an object rather
				// than raw bytes.
				return RUtil.toMap("featureServiceClient", client,
						"attachmentInfosResponse", response.toResponseJson());
			}
			
		}.execute();
	}

}
