/*
 * Routes requests for a single layer of a named feature service to one handler per operation, or
 * to the layer's own description when no operation is named. Each handler builds its own
 * FeatureServiceClient and sets the layer breadcrumb's name. It then configures an
 * OperationTemplate or StaticResourceTemplate and, through an anonymous subclass, supplies the
 * call to the service and the request attributes for the view. The only state shared between steps
 * is the request itself, which carries the parsed tokens, the parameters, the format and the
 * breadcrumb stored by the request parser.
 */
package com.esri.client.app.featureserver;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.AGSResponse;
import com.esri.client.app.ClientRequestParser;
import com.esri.client.app.templates.OperationTemplate;
import com.esri.client.app.templates.StaticResourceTemplate;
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

/**
 * Handlers for operation requests run the template in the same way. The request parameters go into
 * doOperation, which forwards them to the service client under "layers/<id>". The AGSResponse that
 * comes back then goes to requestAttributes for the view.
 */
public class FeatureLayerHandler implements RHandler {

	@Override
	public void service(RRequest rreq) throws IOException, ServletException {

		String serviceName = rreq.getNamedToken("serviceName");
		// Long.parseLong throws NumberFormatException for a missing or non-numeric layerId token,
		// so every branch below, the default description included, requires a numeric id.
		long layerId = Long.parseLong(rreq.getNamedToken("layerId"));
		// Both flags are read before dispatch, but they are only tested when no named operation
		// matches.
		String returnUpdates = rreq.param("returnUpdates");
		String returnAdvancedSymbols = rreq.param("returnAdvancedSymbols");

		// The order of the checks decides priority. Named operations win over the flags, and
		// returnUpdates wins over returnAdvancedSymbols. For example, operation=query with
		// returnUpdates=true goes to query, and a request carrying both flags goes to
		// returnUpdates. The test is only for presence, so returnUpdates=false still takes that
		// branch.
		if (rreq.isOperation("query")) {
			query(rreq, serviceName, layerId);
		} else if (rreq.isOperation("queryRelatedRecords")) {
			queryRelatedRecords(rreq, serviceName, layerId);
		} else if (rreq.isOperation("applyEdits")) {
			applyEdits(rreq, serviceName, layerId);
		} else if (rreq.isOperation("addFeatures")) {
			addFeatures(rreq, serviceName, layerId);
		} else if (rreq.isOperation("updateFeatures")) {
			updateFeatures(rreq, serviceName, layerId);
		} else if (rreq.isOperation("deleteFeatures")) {
			deleteFeatures(rreq, serviceName, layerId);
		} else if (rreq.isOperation("generateRenderer")) {
			generateRenderer(rreq, serviceName, layerId);
		} else if (returnUpdates != null) {
			returnUpdates(rreq, serviceName, layerId);
		} else if (returnAdvancedSymbols != null) {
			advancedSymbolsLayers(rreq, serviceName, layerId);
		} else {
			featureLayer(rreq, serviceName, layerId);
		}
	}

	/**
	 * Add, update, delete and applyEdits share one shape: HTML or JSON output, POST only, and a
	 * view named after the operation. They differ only in the JSP, the title, the operation name
	 * and the attribute key.
	 */
	private void deleteFeatures(RRequest rreq, String serviceName, long layerId) throws IOException, ServletException {
		RUtil.logger().finest("In deleteFeatures");
		final FeatureServiceClient fsclient = new FeatureServiceClient(serviceName);

		// The layer name is only fetched from the service for HTML, where it appears in the page
		// title. Other formats use the id as text, so layer 3 requested as JSON is titled "Delete
		// Features: 3 (ID: 3)" without a lookup.
		final String layerName = (rreq.isFormatIn(RFormat.HTML)) ? fsclient.getLayerName(layerId) : Long.toString(layerId);
		// The cast assumes the request parser stored a Breadcrumb under this key. If it is absent,
		// setName throws NullPointerException before any operation runs.
		Breadcrumb layerBreadcrumb = (Breadcrumb) rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
		layerBreadcrumb.setName(layerName);

		final RView view = RView.newInstance(ClientAppUtil.clientFilePath("/featureserver/deleteFeatures.jsp"), "Delete Features: " + layerName + " (ID: " + layerId + ")");
		final FeatureServiceClient fsClient = fsclient;
		final long layerIdF = layerId;

		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		// With postOnly set, the template is configured to refuse this destructive operation on
		// GET requests.
		cfg.postOnly(true);
		cfg.paramsErrorMessage("Unable to perform delete features operation");
		cfg.executionErrorMessage("Error performing delete features operation");

		new OperationTemplate(cfg) {
			@Override
			protected AGSResponse doOperation(JSONObject params) {
				return fsClient.handleRequest("layers/" + layerIdF, "deleteFeatures", params, ClientAppUtil.createAGSInput(rreq));
			}

			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response) {
				// Both the client and the response JSON are exposed to the view, so the JSP can
				// reach further service data through the client.
				return RUtil.toMap(new Object[]{"featureServiceClient", fsClient, "deleteFeaturesResponse", response.toResponseJson()});
			}
		}.execute();
	}

	private void updateFeatures(RRequest rreq, String serviceName, long layerId) throws IOException, ServletException {

		RUtil.logger().finest("In updateFeatures");
		final FeatureServiceClient fsclient = new FeatureServiceClient(serviceName);

		final String layerName = (rreq.isFormatIn(RFormat.HTML)) ? fsclient.getLayerName(layerId) : Long.toString(layerId);
		Breadcrumb layerBreadcrumb = (Breadcrumb) rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
		layerBreadcrumb.setName(layerName);

		final RView view = RView.newInstance(ClientAppUtil.clientFilePath("/featureserver/updateFeatures.jsp"), "Update Features: " + layerName + " (ID: " + layerId + ")");
		final FeatureServiceClient fsClient = fsclient;
		final long layerIdF = layerId;

		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		cfg.postOnly(true);
		cfg.paramsErrorMessage("Unable to perform update features operation");
		cfg.executionErrorMessage("Error performing update features operation");

		new OperationTemplate(cfg) {
			@Override
			protected AGSResponse doOperation(JSONObject params) {
				return fsClient.handleRequest("layers/" + layerIdF, "updateFeatures", params, ClientAppUtil.createAGSInput(rreq));
			}
			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response) {
				return RUtil.toMap(new Object[]{"featureServiceClient", fsClient, "updateFeaturesResponse", response.toResponseJson()});
			}
		}.execute();
	}

	private void addFeatures(RRequest rreq, String serviceName, long layerId) throws IOException, ServletException {
		RUtil.logger().finest("In addFeatures");
		final FeatureServiceClient fsclient = new FeatureServiceClient(serviceName);

		final String layerName = (rreq.isFormatIn(RFormat.HTML)) ? fsclient.getLayerName(layerId) : Long.toString(layerId);
		Breadcrumb layerBreadcrumb = (Breadcrumb) rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
		layerBreadcrumb.setName(layerName);

		final RView view = RView.newInstance(ClientAppUtil.clientFilePath("/featureserver/addFeatures.jsp"), "Add Features: " + layerName + " (ID: " + layerId + ")");
		final FeatureServiceClient fsClient = fsclient;
		final long layerIdF = layerId;

		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		cfg.postOnly(true);
		cfg.paramsErrorMessage("Unable to perform add features operation");
		cfg.executionErrorMessage("Error performing add features operation");

		new OperationTemplate(cfg) {
			@Override
			protected AGSResponse doOperation(JSONObject params) {
				return fsClient.handleRequest("layers/" + layerIdF, "addFeatures", params, ClientAppUtil.createAGSInput(rreq));
			}
			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response) {
				return RUtil.toMap(new Object[]{"featureServiceClient", fsClient, "addFeaturesResponse", response.toResponseJson()});
			}
		}.execute();
	}

	private void applyEdits(RRequest rreq, String serviceName, long layerId) throws IOException, ServletException {
		RUtil.logger().finest("In applyEdits");
		final FeatureServiceClient fsclient = new FeatureServiceClient(serviceName);

		final String layerName = (rreq.isFormatIn(RFormat.HTML)) ? fsclient.getLayerName(layerId) : Long.toString(layerId);
		Breadcrumb layerBreadcrumb = (Breadcrumb) rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
		layerBreadcrumb.setName(layerName);

		final RView view = RView.newInstance(ClientAppUtil.clientFilePath("/featureserver/applyEdits.jsp"), "Apply Edits: " + layerName + " (ID: " + layerId + ")");
		final FeatureServiceClient fsClient = fsclient;
		final long layerIdF = layerId;

		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		cfg.postOnly(true);
		cfg.paramsErrorMessage("Unable to perform apply edits operation");
		cfg.executionErrorMessage("Error performing apply edits operation");

		new OperationTemplate(cfg) {
			@Override
			protected AGSResponse doOperation(JSONObject params) {
				return fsClient.handleRequest("layers/" + layerIdF, "applyEdits", params, ClientAppUtil.createAGSInput(rreq));
			}

			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response) {
				return RUtil.toMap(new Object[]{"featureServiceClient", fsClient, "applyEditsResponse", response.toResponseJson()});
			}
		}.execute();
	}

	private void queryRelatedRecords(RRequest rreq, String serviceName, long layerId) throws IOException, ServletException {
		RUtil.logger().finest("In queryRelatedRecords");
		final FeatureServiceClient fsclient = new FeatureServiceClient(serviceName);

		final String layerName = (rreq.isFormatIn(RFormat.HTML)) ? fsclient.getLayerName(layerId) : Long.toString(layerId);
		Breadcrumb layerBreadcrumb = (Breadcrumb) rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
		layerBreadcrumb.setName(layerName);

		final RView view = RView.newInstance(ClientAppUtil.clientFilePath("/featureserver/queryRelatedRecords.jsp"), "Query Related Records: " + layerName + " (ID: " + layerId + ")");
		final FeatureServiceClient fsClient = fsclient;
		final long layerIdF = layerId;

		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		// Unlike the edit operations, this read operation is not limited to POST, and it also
		// offers AMF output.
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON, RFormat.AMF);
		cfg.paramsErrorMessage("Unable to perform query related records operation");
		cfg.executionErrorMessage("Error performing query related records operation");

		new OperationTemplate(cfg) {
			@Override
			protected AGSResponse doOperation(JSONObject params) {
				return fsClient.handleRequest("layers/" + layerIdF, "queryRelatedRecords", params, ClientAppUtil.createAGSInput(rreq));
			}

			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response) {
				return RUtil.toMap(new Object[]{"featureServiceClient", fsClient, "queryRelatedRecordsResponse", response.toResponseJson()});
			}
		}.execute();
	}

	private void query(RRequest rreq, String serviceName, long layerId)	throws IOException, ServletException {
		RUtil.logger().finest("In query");
		final FeatureServiceClient fsclient = new FeatureServiceClient(serviceName);

		final String layerName = (rreq.isFormatIn(RFormat.HTML)) ? fsclient.getLayerName(layerId) : Long.toString(layerId);
		Breadcrumb layerBreadcrumb = (Breadcrumb) rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
		layerBreadcrumb.setName(layerName);

		final RView view = RView.newInstance(ClientAppUtil.clientFilePath("/featureserver/query.jsp"), "Query: " + layerName + " (ID: " + layerId + ")");
		final FeatureServiceClient fsClient = fsclient;
		final long layerIdF = layerId;

		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		// Query is the only operation here that adds KMZ to the formats. The file name below is
		// used for that output.
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON, RFormat.AMF, RFormat.KMZ);
		cfg.paramsErrorMessage("Unable to perform query operation");
		cfg.executionErrorMessage("Error performing query operation");
		cfg.kmzFileName("query.kmz");

		new OperationTemplate(cfg) {
			@Override
			protected AGSResponse doOperation(JSONObject params) {
				return fsClient.handleRequest("layers/" + layerIdF, "query", params, ClientAppUtil.createAGSInput(rreq));
			}

			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response) {
				return RUtil.toMap(new Object[]{"featureServiceClient", fsClient, "queryResponse", response.toResponseJson()});
			}
		}.execute();
	}

	private void featureLayer(RRequest rreq, String serviceName, long layerId) throws IOException, ServletException {
	    RUtil.logger().finest("In featurelayer");
	    final FeatureServiceClient fsclient = new FeatureServiceClient(serviceName);
		final String layerName = (rreq.isFormatIn(RFormat.HTML)) ? fsclient.getLayerName(layerId) : Long.toString(layerId);
		Breadcrumb layerBreadcrumb = (Breadcrumb) rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
		layerBreadcrumb.setName(layerName);

		// Unlike the operation views, this view is created with a default JSON URL.
		final RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/featureserver/featureLayer.jsp"), "Layer: " + layerName + " (ID: " + layerId + ")");

		final FeatureServiceClient fsClient = fsclient;
		final long layerIdF = layerId;

		// StaticResourceTemplate fetches a resource through doResource, with no operation
		// parameters, and passes the resulting JSONObject to requestAttributes.
		StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);

		// With security enabled, non-HTML responses carry the service ETag
		if (rreq.isSecurityEnabled() && rreq.getFormat() != RFormat.HTML) {
			cfg.etag(fsclient.getServiceETag());
		}

		new StaticResourceTemplate(cfg) {
			@Override
			protected Map<String, Object> requestAttributes(JSONObject response) {
				return RUtil.toMap(new Object[]{"featureServiceClient", fsClient, "layerInfo", response});
			}

			@Override
			protected JSONObject doResource() {
				// Returns the layer description JSON from the client, and the view receives it as
				// "layerInfo".
				return fsClient.getLayer(layerIdF);
			}
		}.execute();
	}

	private void generateRenderer(RRequest rreq, String serviceName, long layerId) throws IOException, ServletException {
		RUtil.logger().finest("In generateRenderer");
		final FeatureServiceClient fsclient = new FeatureServiceClient(serviceName);

		final String layerName = (rreq.isFormatIn(RFormat.HTML)) ? fsclient.getLayerName(layerId) : Long.toString(layerId);
		Breadcrumb layerBreadcrumb = (Breadcrumb) rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
		layerBreadcrumb.setName(layerName);

		// This view reuses the map server's generateRenderer JSP, not a featureserver one.
		final RView view = RView.newInstance(ClientAppUtil.clientFilePath("/mapserver/generateRenderer.jsp"), "Generate Renderer: " + layerName + " (ID: " + layerId + ")");
		final FeatureServiceClient fsClient = fsclient;
		final long layerIdF = layerId;

		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		cfg.paramsErrorMessage("Unable to perform generate renderer operation");
		cfg.executionErrorMessage("Error performing generate renderer operation");

		new OperationTemplate(cfg) {
			@Override
			protected AGSResponse doOperation(JSONObject params) {
				return fsClient.handleRequest("layers/" + layerIdF, "generateRenderer", params, ClientAppUtil.createAGSInput(rreq));
			}

			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response) {
				// The client is stored under "mapServiceClient" rather than
				// "featureServiceClient". Anything reading it for this view must use that key.
				return RUtil.toMap(new Object[]{"mapServiceClient", fsClient, "generateRendererResponse", response.toResponseJson()});
			}
		}.execute();
	}

	/**
	 * JSON-only handler with no view or breadcrumb. A non-empty query string is required, and the
	 * gathered parameters are passed straight through to the layer resource.
	 */
	private void advancedSymbolsLayers(RRequest rreq, String serviceName, final long layerId) throws IOException, ServletException {
		RUtil.logger().finest("In Advanced Symbols layers");

		final FeatureServiceClient fsClient = new FeatureServiceClient(serviceName);
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, null);
		cfg.supportedFormats(RFormat.JSON);
		cfg.emptyQueryStringAllowed(false);
		cfg.gatherParams(true);
		cfg.paramsErrorMessage("Unable to perform Advanced Symbols operation");
		cfg.executionErrorMessage("Error performing Advanced Symbols operation");

		OperationTemplate optemp = new OperationTemplate(cfg) {
			@Override
			protected AGSResponse doOperation(JSONObject params) {
				// The path has a leading slash and the operation name is empty, so the request
				// targets the layer resource itself rather than one of its operations.
				return fsClient.handleRequest("/layers/"+ layerId, "", params, ClientAppUtil.createAGSInput(rreq,null,false));
			}
			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response) {
				// No view is configured, so no request attributes are produced.
				return null;
			}
		};
		optemp.execute();
	}

	/**
	 * Same JSON-only, no-view setup as advancedSymbolsLayers. The difference is that one parameter
	 * value can be answered locally without calling the layer resource.
	 */
	private void returnUpdates(RRequest rreq, String serviceName, final long layerId) throws IOException, ServletException {
		RUtil.logger().finest("In Return Updates  for layers");

		final FeatureServiceClient fsClient = new FeatureServiceClient(serviceName);
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, null);
		cfg.supportedFormats(RFormat.JSON);
		cfg.emptyQueryStringAllowed(false);
		cfg.gatherParams(true);
		cfg.paramsErrorMessage("Unable to perform Return Updates operation");
		cfg.executionErrorMessage("Error performing Return Updates operation");

		OperationTemplate optemp = new OperationTemplate(cfg) {
			@Override
			protected AGSResponse doOperation(JSONObject params){
				// When returnUpdates is present and false, a reply is built from the service
				// resource's timeInfo instead of being forwarded. For layer 2 the reply is
				// {"id":2,"timeExtent":...}, with timeExtent taken from timeInfo, or null when the
				// service has no timeInfo.
				if( params.has("returnUpdates", true) ) {
					boolean returnUpdates = params.getBoolean("returnUpdates");
					if( !returnUpdates ) {
						JSONObject timeInfo = fsClient.featureServiceResource().optJSONObject("timeInfo");
						JSONObject json = new JSONObject();
						json.put("id", layerId);
						json.put("timeExtent", (timeInfo!=null)? timeInfo.get("timeExtent"):null );
						// getBytes() without an argument encodes with the platform default
						// charset.
						return AGSResponse.newInstance(json.toString().getBytes(), null);
					}
				}
				// Reached when returnUpdates is absent from params or true. The request is then
				// forwarded to the layer resource like any pass-through call.
				return fsClient.handleRequest("/layers/"+ layerId, "", params, ClientAppUtil.createAGSInput(rreq,null,false));
			}
			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response) {
				return null;
			}
		};
		optemp.execute();
	}

}
