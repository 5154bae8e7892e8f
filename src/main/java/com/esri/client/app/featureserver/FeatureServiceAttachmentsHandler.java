/*
 * Lists the attachment infos of one feature. service parses the layer and feature ids from URL
 * tokens. attachments labels the layer breadcrumb, then runs an OperationTemplate that requests a
 * path such as "layers/2/features/7/attachments" with no operation name. The response and the
 * client reach the fsattachments JSP as request attributes.
 */
package com.esri.client.app.featureserver;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.AGSResponse;
import com.esri.client.app.ClientRequestParser;
import com.esri.client.app.templates.OperationTemplate;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.featureserver.FeatureServiceClient;
import com.esri.rf.Breadcrumb;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;

public class FeatureServiceAttachmentsHandler implements RHandler {

	@Override
	public void service(RRequest rreq) throws IOException, ServletException {
		String serviceName = rreq.getNamedToken("serviceName");
		long layerId = Long.parseLong(rreq.getNamedToken("layerId"));
		long featureId = Long.parseLong(rreq.getNamedToken("featureId"));
		attachments(rreq, serviceName, layerId, featureId);
	}

	private void attachments(RRequest rreq, String serviceName, final long layerId, final long featureId) throws IOException, ServletException {
		RUtil.logger().finest("In attachments");
		final FeatureServiceClient client = new FeatureServiceClient(serviceName);
		// put the layer name in the breadcrumb label
		String layerName = rreq.isFormatIn(RFormat.HTML) ? client.getLayerName(layerId) : Long.toString(layerId);
		// Relies on an earlier request-parsing step having stored a Breadcrumb under
		// LAYER_BREADCRUMB.
		final Breadcrumb layerBreadcrumb = (Breadcrumb) rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
		layerBreadcrumb.setName(layerName);
		RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/featureserver/fsattachments.jsp"), "Attachment Infos (Feature ID: "
				+ featureId + ")");
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		// Execution failures are reported as the feature not being found, using the feature id,
		// for example "Feature (ID: 7) not found".
		cfg.executionErrorMessage("Feature (ID: " + featureId + ") not found");
		cfg.gatherParams(true);
		// The listing can be fetched with no query string at all.
		cfg.emptyQueryStringAllowed(true);
		new OperationTemplate(cfg) {

			@Override
			protected AGSResponse doOperation(JSONObject params) {
				return client.handleRequest("layers/" + layerId + "/features/" + featureId + "/attachments", "", params, ClientAppUtil.createAGSInput(rreq));
			}

			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response) {
				return RUtil.toMap("featureServiceClient", client, "attachmentInfosResponse", response.toResponseJson());
			}

		}.execute();
	}

}
