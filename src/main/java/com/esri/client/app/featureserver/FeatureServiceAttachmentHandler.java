/*
 * Serves the content of a single feature attachment. service parses the layer, feature and
 * attachment ids from URL tokens, and Long.parseLong throws on non-numeric text. attachment then
 * runs an OperationTemplate that has no view. Its doOperation requests a resource path such as
 * "layers/0/features/12/attachments/3", and handleResponse writes the result through
 * ClientAppUtil.attachmentResponse instead of rendering a JSP.
 */
package com.esri.client.app.featureserver;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.AGSResponse;
import com.esri.client.app.templates.OperationTemplate;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.featureserver.FeatureServiceClient;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.util.RUtil;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;

public class FeatureServiceAttachmentHandler implements RHandler {

	@Override
	public void service(RRequest rreq) throws IOException, ServletException {
		String serviceName = rreq.getNamedToken("serviceName");
		long layerId = Long.parseLong(rreq.getNamedToken("layerId"));
		long featureId = Long.parseLong(rreq.getNamedToken("featureId"));
		long attachmentId = Long.parseLong(rreq.getNamedToken("attachmentId"));
		attachment(rreq, serviceName, layerId, featureId, attachmentId);
	}

	private void attachment(RRequest rreq, String serviceName, final long layerId, final long featureId, final long attachmentId)
			throws IOException, ServletException {
		RUtil.logger().finest("In attachment");
		final FeatureServiceClient client = new FeatureServiceClient(serviceName);
		// The view is null because handleResponse below writes the output itself.
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, null);
		cfg.executionErrorMessage("Attachment (ID: " + attachmentId + ") not found");
		// A bare attachment URL with no query string is accepted.
		cfg.emptyQueryStringAllowed(true);
		cfg.gatherParams(true);
		new OperationTemplate(cfg) {

			@Override
			protected AGSResponse doOperation(JSONObject params) {
				return client.handleRequest("layers/" + layerId + "/features/" + featureId + "/attachments/" + attachmentId, "", params,
						ClientAppUtil.createAGSInput(rreq));
			}

			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response) {
				// No attributes are needed, since no JSP renders this response.
				return null;
			}

			@Override
			protected void handleResponse(AGSResponse response) throws ServletException, IOException {
				ClientAppUtil.attachmentResponse(rreq, response);
			}

		}.execute();
	}

}
