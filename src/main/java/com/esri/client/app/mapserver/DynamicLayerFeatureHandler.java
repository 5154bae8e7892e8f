/*
 * Shows one feature of a dynamic layer, as HTML or JSON. service parses the feature id from the
 * URL token and reads the dynamic layer JSON from the request attribute "layer". dynamicFeature
 * requests "dynamicLayer/features/<featureId>" from the map service through OperationTemplate. It
 * then gives the response JSON, the client and that layer JSON to the dynamicLayerFeature JSP.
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

public class DynamicLayerFeatureHandler implements RHandler {

	@Override
	public void service(RRequest rreq) throws IOException, ServletException {
		// Gather up interesting URL elements.
		String serviceName = rreq.getNamedToken("serviceName");
		JSONObject dynamicLayer = (JSONObject) rreq.get("layer");
		// A missing or non-numeric featureId token throws NumberFormatException here, before the
		// map service is called.
		long featureId = Long.parseLong(rreq.getNamedToken("featureId"));

		dynamicFeature(rreq, serviceName, dynamicLayer, featureId);
	}

	private void dynamicFeature(final RRequest rreq, final String serviceName, final JSONObject dynamicLayer, 
			final long featureId) throws IOException, ServletException {
		RUtil.logger().finest("In feature");
		final MapServiceClient msclient = new MapServiceClient(serviceName);

		// The view is created with newInstance, so its JSON link is set explicitly on the next
		// line to the feature URL that carries the layer parameter.
		RView view = RView.newInstance(
				ClientAppUtil.clientFilePath("/mapserver/dynamicLayerFeature.jsp"),
				"Feature (ID: " + featureId + ")");
		view.setJsonUrl(ClientUrlUtil.dynamicFeatureWithLayerParameter(rreq, featureId) + "&f=pjson");

		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		cfg.executionErrorMessage("Feature (ID: " + featureId + ") not found");

		new OperationTemplate(cfg) {
			@Override
			protected AGSResponse doOperation(JSONObject params) {
				return msclient.handleRequest("dynamicLayer/features/" + featureId, "", params,
						ClientAppUtil.createAGSInput(rreq)
				);
			}
			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response) {
				// The dynamic layer from the request attribute goes to the JSP alongside the
				// feature response, because the map service call itself only takes the feature id
				// and the request parameters.
				return RUtil.toMap(
						"mapServiceClient", msclient,
						"dynamicLayer", dynamicLayer,
						"featureResponse", response.toResponseJson());
			}
		}.execute();
	}
}
