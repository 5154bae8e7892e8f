/*
 * Renders the layers and tables of a map service, using one of four paths chosen in service. If
 * returnAdvancedSymbols is present, a JSON-only operation runs. Otherwise a job id token selects
 * the layers of that job, a dynamicLayers parameter selects the dynamic operation, and with
 * neither the plain allLayers resource is used. The two resource paths run through
 * StaticResourceTemplate; the other two run through OperationTemplate with the request parameters
 * gathered. Each path that has a view hands it the MapServiceClient and the response JSON under
 * "mapServiceClient" and "allLayers".
 */
package com.esri.client.app.mapserver;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.AGSResponse;
import com.esri.client.app.templates.OperationTemplate;
import com.esri.client.app.templates.StaticResourceTemplate;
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

public class AllLayersHandler implements RHandler {

	@Override
	public void service(RRequest rreq) throws IOException, ServletException {

		// Gather up interesting URL elements.
		String serviceName = rreq.getNamedToken("serviceName");
		// The job id comes from the token named jodId; when that token is null, the job branch is
		// skipped.
		String jobId = rreq.getNamedToken("jodId");
		String dynamicLayers = rreq.param("dynamicLayers");
		String returnAdvancedSymbols = rreq.param("returnAdvancedSymbols");
		// The checks run in this order, so returnAdvancedSymbols takes precedence even when a job
		// id or dynamicLayers is also present.
		if (returnAdvancedSymbols != null) {
			advancedSymbolsAllLayers(rreq, serviceName);
			return;
		} else if (jobId != null) {
			allLayers(rreq, serviceName, jobId);
			return;
		} else if (dynamicLayers != null) {
			dynamicAllLayers(rreq, serviceName, dynamicLayers);
			return;
		} else {
			allLayers(rreq, serviceName);
			return;
		}

	}

	/**
	 * Fetches "jobs/<jobId>/layers" from the map service instead of the service's own allLayers
	 * resource.
	 */
	private void allLayers(final RRequest rreq, final String serviceName, final String jobId) 
			throws IOException, ServletException {
		RUtil.logger().finest("In allLayers");
		
		RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/mapserver/allLayers.jsp"),
				"All Layers and Tables (" + serviceName + ")");

		final MapServiceClient client = new MapServiceClient(serviceName);
		
		StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		
		new StaticResourceTemplate(cfg) {

			@Override
			protected Map<String, Object> requestAttributes(JSONObject response) {
				return RUtil.toMap(
						"mapServiceClient", client,
						"allLayers", response);
			}

			@Override
			protected JSONObject doResource() {
				AGSResponse agsResponse = client.handleRequest("jobs/" + jobId + "/layers", "",
						null, ClientAppUtil.createAGSInput(rreq, null, false));
				// The ETag comes from the job response, so it can only be set inside doResource,
				// after the call. The plain overload instead sets the service ETag before the
				// template runs.
				cfg.etag(agsResponse.getETag());
				JSONObject response = agsResponse.toResponseJson();
				return response;
			}
			
		}.execute();
	}

	private void allLayers(final RRequest rreq, final String serviceName) throws IOException, ServletException {

		RUtil.logger().finest("In allLayers");
		
		RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/mapserver/allLayers.jsp"), 
				"All Layers and Tables (" + serviceName + ")");
		
		final MapServiceClient msclient = new MapServiceClient(serviceName);
		
		StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		// The service ETag is known before the resource is fetched, so it is set on the config
		// ahead of execute.
		cfg.etag(msclient.getServiceETag());
		
		new StaticResourceTemplate(cfg) {

			@Override
			protected Map<String, Object> requestAttributes(JSONObject response) {
				return RUtil.toMap(
						"mapServiceClient", msclient,
						"allLayers", response);
			}

			@Override
			protected JSONObject doResource() {
				return msclient.allLayersResource();
			}
			
		}.execute();
		
	}
	
	private void dynamicAllLayers(final RRequest rreq, final String serviceName, final String dynamicLayers) throws 
			IOException, ServletException {

		RUtil.logger().finest("In mapserver dynamic all layers");

		RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/mapserver/dynamicAllLayers.jsp"),  
				"Dynamic AllLayers (" + serviceName + ")");
		// Points the view's JSON link at the dynamic all-layers URL for this request, with f=pjson
		// appended.
		view.setJsonUrl(ClientUrlUtil.dynamicAllLayers(rreq) + "&f=pjson");
		
		// An HTML request with dynamicLayers null or the literal "[]" renders the page without
		// calling the map service.
		if (rreq.isFormatIn(RFormat.HTML) && (dynamicLayers == null || dynamicLayers.equals("[]"))) {
			rreq.forward(view);
			return;
		}
		
		final MapServiceClient client = new MapServiceClient(serviceName);
		
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		cfg.executionErrorMessage("Error getting dynamic alllayers resource");
		// The request parameters are gathered and passed to doOperation, which sends them to the
		// "/layers" call.
		cfg.gatherParams(true);
		
		new OperationTemplate(cfg) {

			@Override
			protected AGSResponse doOperation(JSONObject params) {
				return client.handleRequest("/layers", "", params, ClientAppUtil.createAGSInput(rreq, null, false));
			}

			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response) {
				return RUtil.toMap(
						"mapServiceClient", client,
						"allLayers", response.toResponseJson());
			}
			
		}.execute();
		
	}

	private void advancedSymbolsAllLayers(final RRequest rreq, final String serviceName) throws IOException, ServletException {

		RUtil.logger().finest("In Advanced Symbols all layers");

		final MapServiceClient client = new MapServiceClient(serviceName);

		// There is no view because only JSON is supported, and a request with an empty query
		// string is not accepted.
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, null);
		cfg.supportedFormats(RFormat.JSON);
		cfg.emptyQueryStringAllowed(false);
		cfg.gatherParams(true);
		cfg.paramsErrorMessage("Unable to perform Advanced Symbols operation");
		cfg.executionErrorMessage("Error performing Advanced Symbols operation");
		
		new OperationTemplate(cfg) {

			@Override
			protected AGSResponse doOperation(JSONObject params) {
				return client.handleRequest("/layers", "", params, ClientAppUtil.createAGSInput(rreq, null, false));
			}

			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response) {
				// There is no view to fill, so no attributes are supplied.
				return null;
			}
			
		}.execute();

	}

}
