/*
 * Handles requests aimed at one network analysis layer, identified by the serviceName and
 * layerName path tokens. service looks the layer up first and throws an RException when it is
 * missing. It then picks a branch from the operation name and, for the four solve operations, from
 * the layer's layerType as well. Each operation branch runs an OperationTemplate whose doOperation
 * forwards the parameters to networkLayers/<layerName> on the network service and exposes the
 * response and layer to a JSP view. A request that matches no branch, including a solve operation
 * sent to a layer of the wrong type, renders the layer description through StaticResourceTemplate.
 */
package com.esri.arcgis.rest.handler.naserver;

import com.esri.arcgis.rest.framework.RException;
import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.RView;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.templates.OperationTemplate;
import com.esri.arcgis.rest.handler.templates.StaticResourceTemplate;
import com.esri.arcgis.rest.handler.util.ClientAppUtil;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.naserver.NetworkServiceClient;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

public class NALayerHandler implements RHandler {
	@Override
	public void service(final RRequest rreq) throws IOException,
			ServletException {
		String serviceName = rreq.getNamedToken("serviceName");
		String layerName = rreq.getNamedToken("layerName");
		// The client and layer JSON built here are passed into each operation method, so one
		// lookup serves the whole request; the fallback resource view creates a client of its own.
		final NetworkServiceClient naclient = new NetworkServiceClient(
				serviceName);
		final JSONObject nalayer = naclient.getNetworkLayer(layerName);
		// A null layer means no layer matched the name; the message is logged and thrown, and no
		// operation is dispatched.
		if (nalayer == null) {
			String msg = "9004$LAYER_NOT_EXIST";
			RUtil.logger().severe(msg);
			throw new RException(msg);
		}

		// Each solve variant needs both the operation name and a matching layerType. matches tests
		// the whole string case-insensitively, so "esrinaserverroutelayer" passes but
		// "esriNAServerRouteLayerX" does not. A missing layerType reads as "" and fails every
		// check.
		if (rreq.isOperation("solve")
				&& nalayer.optString("layerType", "").matches(
						"(?i)esriNAServerRouteLayer")) {
			solve(rreq, naclient, nalayer);
		} else if (rreq.isOperation("solveClosestFacility")
				&& nalayer.optString("layerType", "")
						.matches("(?i)esriNAServerClosestFacilityLayer")) {
			solveClosestFacility(rreq, naclient, nalayer);
		} else if (rreq.isOperation("solveServiceArea")
				&& nalayer.optString("layerType", "").matches(
						"(?i)esriNAServerServiceAreaLayer")) {
			solveServiceArea(rreq, naclient, nalayer);
		} else if (rreq.isOperation("solveODCostMatrix")
				&& nalayer.optString("layerType", "").matches(
						"(?i)esriNAServerODCostMatrixLayer")) {
			solveODCostMatrix(rreq, naclient, nalayer);
		} else if (rreq.isOperation("retrieveTravelModes")) {
			retrieveTravelModes(rreq, naclient, nalayer);
		} else if (rreq.isOperation("locate")) {
			locate(rreq, naclient, nalayer);
		} else {
			// Reached for no operation, an unknown one, or a solve operation whose layer type does
			// not match, e.g. solve on a service area layer.
			nalayer(rreq, serviceName, layerName);
		}
	}

	private void solve(final RRequest rreq, final NetworkServiceClient naclient,
			final JSONObject nalayer) throws IOException, ServletException {
		// The layer is stored on the request before the template runs, separately from the map
		// requestAttributes returns alongside a response.
		rreq.set("routeLayer", nalayer);
		// The title uses the layerName field of the layer JSON, e.g. "Route" gives "Solve Route (
		// Route )".
		RView view = RView.newInstance(ClientAppUtil.clientFilePath("/naserver/solve.jsp"), "Solve Route ( " + nalayer.optString("layerName") + " )");
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		cfg.paramsErrorMessage("Unable to solve route");
		cfg.executionErrorMessage("Error executing solve route");
		new OperationTemplate(cfg) {
			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response) {
				return RUtil.toMap("solveResponse",
						response.toResponseJson(), "routeLayer", nalayer);
			}

			@Override
			protected AGSResponse doOperation(JSONObject params) {
				// The resource path is built from the layer JSON's layerName rather than the raw
				// path token, e.g. "networkLayers/Route".
				return naclient.handleRequest("networkLayers/"
						+ nalayer.optString("layerName"), "solve", params,
						ClientAppUtil.createAGSInput(rreq));
			}
		}.execute();
	}
	
	private void solveClosestFacility(final RRequest rreq, final NetworkServiceClient naclient,
			final JSONObject nalayer) throws IOException, ServletException {
		// Each solve variant stores the layer under its own attribute name, and its JSP reads that
		// name.
		rreq.set("closestFacilityLayer", nalayer);
		RView view = RView.newInstance(ClientAppUtil.clientFilePath("/naserver/solve-closest-facility.jsp"), "Solve Closest Facility ( " + nalayer.optString("layerName") + " )");
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		cfg.paramsErrorMessage("Unable to solve closest facility");
		cfg.executionErrorMessage("Error executing solve closest facility");
		new OperationTemplate(cfg) {
			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response) {
				return RUtil.toMap("closestFacilityResponse",
						response.toResponseJson(), "closestFacilityLayer", nalayer);
			}

			@Override
			protected AGSResponse doOperation(JSONObject params) {
				return naclient.handleRequest("networkLayers/"
						+ nalayer.optString("layerName"), "solveClosestFacility", params,
						ClientAppUtil.createAGSInput(rreq));
			}
		}.execute();
	}
	
	private void solveServiceArea(final RRequest rreq, final NetworkServiceClient naclient,
			final JSONObject nalayer) throws IOException, ServletException {
		// The same layer object is stored here and returned again from requestAttributes under the
		// same key.
		rreq.set("serviceAreaLayer", nalayer);
		RView view = RView.newInstance(ClientAppUtil.clientFilePath("/naserver/solve-service-area.jsp"), "Solve Service Area ( " + nalayer.optString("layerName") + " )");
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		cfg.paramsErrorMessage("Unable to solve service area");
		cfg.executionErrorMessage("Error executing solve service area");
		new OperationTemplate(cfg) {
			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response) {
				return RUtil.toMap("serviceAreaResponse",
						response.toResponseJson(), "serviceAreaLayer", nalayer);
			}

			@Override
			protected AGSResponse doOperation(JSONObject params) {
				return naclient.handleRequest("networkLayers/"
						+ nalayer.optString("layerName"), "solveServiceArea", params,
						ClientAppUtil.createAGSInput(rreq));
			}
		}.execute();
	}
	
	private void solveODCostMatrix(final RRequest rreq, final NetworkServiceClient naclient,
			final JSONObject nalayer) throws IOException, ServletException {
		// The attribute key and the JSP path must stay in step with what solve-od-cost-matrix.jsp
		// reads.
		rreq.set("odCostMatrixLayer", nalayer);
		RView view = RView.newInstance(ClientAppUtil.clientFilePath("/naserver/solve-od-cost-matrix.jsp"), "Solve OD Cost Matrix ( " + nalayer.optString("layerName") + " )");
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		cfg.paramsErrorMessage("Unable to solve od cost matrix");
		cfg.executionErrorMessage("Error executing solve od cost matrix");
		new OperationTemplate(cfg) {
			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response) {
				return RUtil.toMap("odCostMatrixResponse",
						response.toResponseJson(), "odCostMatrixLayer", nalayer);
			}

			@Override
			protected AGSResponse doOperation(JSONObject params) {
				return naclient.handleRequest("networkLayers/"
						+ nalayer.optString("layerName"), "solveODCostMatrix", params,
						ClientAppUtil.createAGSInput(rreq));
			}
		}.execute();
	}

	private void nalayer(final RRequest rreq, final String serviceName,
			final String layerName) throws IOException, ServletException {
		final NetworkServiceClient naclient = new NetworkServiceClient(
				serviceName);
		// This title uses the layerName path token, e.g. "Route (NAServer)", not the field from
		// the layer JSON.
		RView view = RView.newInstanceWithDefaultJsonUrl(
				ClientAppUtil.clientFilePath("/naserver/nalayer.jsp"),
				layerName + " (NAServer)");
		StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(
				rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		cfg.etag(naclient.getServiceETag());
		new StaticResourceTemplate(cfg) {
			@Override
			protected JSONObject doResource() {
				// The layer is fetched again here instead of reusing the lookup done in service.
				return naclient.getNetworkLayer(layerName);
			}

			@Override
			protected Map<String, Object> requestAttributes(JSONObject response) {
				// The JSP receives a fresh getNetworkLayer result under networkLayer, not the
				// response argument.
				return RUtil.toMap("networkLayer", naclient
						.getNetworkLayer(layerName));
			}
		}.execute();
	}

	private void retrieveTravelModes(final RRequest rreq,
			final NetworkServiceClient naclient, final JSONObject nalayer)
			throws IOException, ServletException {
		// Unlike the solve and locate branches, this one stores nothing on the request; the layer
		// reaches the view through requestAttributes under the generic key layer.
		RView view = RView.newInstance(ClientAppUtil.clientFilePath("/naserver/retrieveTravelModes.jsp"), "Retrieve TravelModes ( " + nalayer.optString("layerName") + " )");
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		cfg.paramsErrorMessage("Unable to retrieve TravelModes");
		cfg.executionErrorMessage("Error executing retrieve TravelModes");
		new OperationTemplate(cfg) {
			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response) {
				return RUtil.toMap("retrieveTravelModesResponse",
						response.toResponseJson(), "layer", nalayer);
			}

			@Override
			protected AGSResponse doOperation(JSONObject params) {
				return naclient.handleRequest("networkLayers/"
						+ nalayer.optString("layerName"), "retrieveTravelModes",
						params, ClientAppUtil.createAGSInput(rreq));
			}
		}.execute();
	}
	
	private void locate(final RRequest rreq,
			final NetworkServiceClient naclient, final JSONObject nalayer)
			throws IOException, ServletException {
		// locate stores the layer as networkDatasetLayer on the request, but requestAttributes
		// exposes it under layer.
		rreq.set("networkDatasetLayer", nalayer);
		RView view = RView.newInstance(ClientAppUtil.clientFilePath("/naserver/locate.jsp"), "Locate ( " + nalayer.optString("layerName") + " )");
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		cfg.paramsErrorMessage("Unable to locate");
		cfg.executionErrorMessage("Error executing locate");
		new OperationTemplate(cfg) {
			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response) {
				return RUtil.toMap("locateResponse",
						response.toResponseJson(), "layer", nalayer);
			}

			@Override
			protected AGSResponse doOperation(JSONObject params) {
				// The path has the same shape as the solve calls; only the operation name differs.
				return naclient.handleRequest("networkLayers/"
						+ nalayer.optString("layerName"), "locate",
						params, ClientAppUtil.createAGSInput(rreq));
			}
		}.execute();
	}
	
}
