/*
 * Returns a single attachment of a feature in a dynamic layer. service parses the feature and
 * attachment ids from URL tokens and requests
 * "dynamicLayer/features/<featureId>/attachments/<attachmentId>" from the map service through
 * OperationTemplate, passing the gathered request parameters. handleResponse hands the map service
 * response to ClientAppUtil.attachmentResponse instead of rendering a view.
 */
package com.esri.client.app.mapserver;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.AGSResponse;
import com.esri.client.app.templates.OperationTemplate;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.mapserver.MapServiceClient;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.util.RUtil;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;

public class DynamicLayerAttachmentHandler implements RHandler {

	@Override
	public void service(RRequest rreq) throws IOException, ServletException {
		// Gather up interesting URL elements.
		String serviceName = rreq.getNamedToken("serviceName");
		JSONObject dynamicLayer = (JSONObject) rreq.get("layer");
		// Long.parseLong throws NumberFormatException on a missing or non-numeric token, so a bad
		// id fails here, before the map service is contacted.
		long featureId = Long.parseLong(rreq.getNamedToken("featureId"));
		long attachmentId = Long.parseLong(rreq.getNamedToken("attachmentId"));

		attachment(rreq, serviceName, dynamicLayer, featureId, attachmentId);
	}

	private void attachment(final RRequest rreq, final String serviceName, final JSONObject dynamicLayer, 
			final long featureId, final long attachmentId) throws IOException, ServletException {
		RUtil.logger().finest("In dynamic layer attachment");
		final MapServiceClient msclient = new MapServiceClient(serviceName);

		// The view is null because handleResponse writes the attachment itself.
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, null);
		cfg.executionErrorMessage("Feature (ID: " + featureId + ") not found");
		cfg.gatherParams(true);

		new OperationTemplate(cfg) {
			@Override
			protected AGSResponse doOperation(JSONObject params) {
				return msclient.handleRequest("dynamicLayer/features/" + featureId + "/attachments/" + attachmentId,
						"", params,
						ClientAppUtil.createAGSInput(rreq)
				);
			}
			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response) {
				// No view attributes are needed, since handleResponse replaces view rendering.
				return null;
			}
			@Override
			protected void handleResponse(AGSResponse response) throws ServletException, IOException {
				ClientAppUtil.attachmentResponse(rreq, response);
			}
		}.execute();
	}
}
