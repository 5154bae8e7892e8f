/*
 * Lists the attachment infos of one feature in a dynamic layer, as HTML or JSON. service parses
 * the feature id from the URL token. attachments then requests
 * "dynamicLayer/features/<featureId>/attachments" from the map service through OperationTemplate,
 * passing the gathered request parameters. The response JSON and the client go to the
 * dynamicLayerAttachments JSP, whose JSON link points to the same resource with f=pjson.
 */
package com.esri.client.app.mapserver;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.AGSResponse;
import com.esri.client.app.templates.OperationTemplate;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.app.util.ClientUrlUtil;
import com.esri.client.mapserver.MapServiceClient;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;

public class DynamicLayerAttachmentsHandler implements RHandler {

	@Override
	public void service(RRequest rreq) throws IOException, ServletException {
		// Gather up interesting URL elements.
		String serviceName = rreq.getNamedToken("serviceName");
		JSONObject dynamicLayer = (JSONObject) rreq.get("layer");
		// A missing or non-numeric featureId token makes Long.parseLong throw
		// NumberFormatException before any request is made.
		long featureId = Long.parseLong(rreq.getNamedToken("featureId"));

		attachments(rreq, serviceName, dynamicLayer, featureId);
	}

	private void attachments(final RRequest rreq, final String serviceName, final JSONObject dynamicLayer, 
			final long featureId) throws IOException, ServletException {
		RUtil.logger().finest("In dynamic layer attachments");
		final MapServiceClient msclient = new MapServiceClient(serviceName);

		RView view = RView.newInstanceWithDefaultJsonUrl(
				ClientAppUtil.clientFilePath("/mapserver/dynamicLayerAttachments.jsp"),
				"Attachment Infos (Feature ID: " + featureId + ")");
		// The featureId token is parsed a second time here; it gives the same value as featureId,
		// so the JSON link points to this same feature.
		view.setJsonUrl(ClientUrlUtil.dynamicAttachmentInfos(rreq, 
				Long.parseLong(rreq.getNamedToken("featureId"))) + "&f=pjson");

		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		// The error message embeds the parsed id, for example "Feature (ID: 42) not found".
		cfg.executionErrorMessage("Feature (ID: " + featureId + ") not found");
		cfg.gatherParams(true);

		new OperationTemplate(cfg) {
			@Override
			protected AGSResponse doOperation(JSONObject params) {
				return msclient.handleRequest("dynamicLayer/features/" + featureId + "/attachments", "", params,
						ClientAppUtil.createAGSInput(rreq)
				);
			}
			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response) {
				// The JSP reads the attachment list under attachmentInfosResponse, next to the
				// client under mapServiceClient.
				return RUtil.toMap(
						"mapServiceClient", msclient,
						"attachmentInfosResponse", response.toResponseJson());
			}
		}.execute();
	}
}
