/*
 * Serves the HTML popup for one feature of a map service layer, optionally inside a job, in HTML
 * or JSON. service reads the path tokens and hands them to htmlPopup, which names the layer
 * breadcrumb, builds the view and template config, and then runs an anonymous OperationTemplate.
 * Its doOperation fetches the data, and its overrides decide how the result is exposed and
 * rendered. With no f parameter the layer's metadata is read first, and a layer whose popups are
 * HTML text yields only that popup type. Otherwise the feature's htmlPopup resource is requested.
 */
package com.esri.client.app.mapserver;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.AGSResponse;
import com.esri.client.app.ClientRequestParser;
import com.esri.client.app.templates.OperationTemplate;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.mapserver.MapServiceClient;
import com.esri.rf.Breadcrumb;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.ServletException;

public class MapHtmlPopupHandler implements RHandler { 

	public void service(RRequest rreq) throws IOException, ServletException{

		String serviceName 			= rreq.getNamedToken("serviceName");
		// A missing or non-numeric token makes Long.parseLong throw NumberFormatException before
		// any service call is made.
		long layerId				= Long.parseLong(rreq.getNamedToken("layerId"));
		long featureId				= Long.parseLong(rreq.getNamedToken("featureId"));
		String jobId				= rreq.getNamedToken("jodId");

		htmlPopup(rreq, serviceName, layerId, featureId,jobId);	
	}

	private void htmlPopup(final RRequest rreq, final String serviceName, final long layerId, final long featureId, final String jobId) throws IOException, ServletException{

		RUtil.logger().finest("In htmlPopup");

		final MapServiceClient client	= new MapServiceClient(serviceName);
		// The service is asked for the layer name only for non-job HTML requests; otherwise the
		// numeric id stands as the name, and job requests may replace it inside doOperation.
		String layerName = jobId == null && rreq.isFormatIn(RFormat.HTML) 
							? client.getLayerName(layerId) : Long.toString(layerId);

		// Relies on the request parser having stored a Breadcrumb under this key; a null here
		// would fail on setName.
		Breadcrumb layerBreadcrumb = (Breadcrumb) rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
		layerBreadcrumb.setName(layerName);

		final RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/mapserver/mshtmlPopup.jsp"),
						"HTML Popup (Feature ID: " + featureId + ")");

		final OperationTemplate.Config cfg  = new OperationTemplate.Config(rreq, view);

		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);

		cfg.executionErrorMessage("HTML Popup (Feature ID: " + featureId + ") not found");
		// A request with no query parameters at all is still executed rather than rejected.
		cfg.emptyQueryStringAllowed(true);
		
		new OperationTemplate(cfg) {			

			protected AGSResponse doOperation(JSONObject params){
				
				String f = rreq.param("f");
				// Without an explicit format, look up the layer first: if it serves
				// HTML popups as text, only the popup type is returned.
				if (RUtil.isEmptyString(f)) {
					JSONObject layer = null;
					if (jobId != null) {
						 // For a job, layer metadata comes through the generic path, e.g. job j1
						 // and layer 3 give jobs/j1/layers/3.
						 AGSResponse agsResponse = client.handleRequest("jobs/" + jobId + "/layers/" + layerId, "", params, ClientAppUtil.createAGSInput(rreq, null, false));
						 layer = agsResponse.toResponseJson();

						 // set layer name in breadcrumb
						 if (rreq.isFormatIn(RFormat.HTML)) {
							 String layerName  = layer.optString("name", null);
							 if (layerName != null) {
								 Breadcrumb layerBreadcrumb = (Breadcrumb) rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
								 layerBreadcrumb.setName(layerName);
							 }
						 }
					} else {
						layer = client.getLayer(layerId);
					}
					// Check if layer serves HTML popups as HTML text
					if (layer.optString("htmlPopupType", "").matches("(?i)esriServerHTMLPopupTypeAsHTMLText")) {
					    JSONObject json = new JSONObject();
					    json.put("htmlPopupType", "esriServerHTMLPopupTypeAsHTMLText");
					    // The feature popup itself is never fetched in this case; the response
					    // carries only the popup type.
					    return AGSResponse.newInstance(json.toString().getBytes(), null);
					}
				}
				// For example, job j1, layer 3 and feature 42 give
				// jobs/j1/layers/3/features/42/htmlPopup; without a job the path is
				// layers/3/features/42/htmlPopup.
				return client.handleRequest((jobId == null ? "" : "jobs/" + jobId  + "/") + 
						"layers/" + layerId + "/features/" + featureId + "/htmlPopup", "", params, ClientAppUtil.createAGSInput(rreq));
			}

			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response){
				// Exposes the client and the parsed response to the JSP view under these attribute
				// names.
				return RUtil.toMap(new Object[] {
						"mapServiceClient", client, "htmlPopupResponse", response.toResponseJson()}); 
			}
			
			@Override
			protected void handleHtmlResponse(AGSResponse response) throws ServletException, IOException {
				String f = rreq.param("f");
				// The raw-content path is used only when f is html, ignoring case; any other
				// value, or none, uses the template's normal HTML rendering.
				if (f != null && f.matches("(?i)html")) {
					JSONObject json = response.toResponseJson();
					if (json.optString("htmlPopupType", "").matches("(?i)esriServerHTMLPopupTypeAsHTMLText")) {
					    String htmlContent = json.optString("content", "");
					    // The popup content is written as UTF-8 with a matching header, and a
					    // missing content key gives an empty body. The return skips the JSP view.
					    rreq.writeByteArrayResponse(htmlContent.getBytes(StandardCharsets.UTF_8), 
								   RUtil.toMap(new Object[] {"Content-Type", "text/html;charset=utf-8"}));
					    return;
					}
				}
				super.handleHtmlResponse(response);
			}

		}.execute();
	}	
}
