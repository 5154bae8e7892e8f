/*
 * Serves a network analysis layer resource. service looks up the named layer through a
 * NetworkServiceClient for the named service and throws an RException if it is absent. Otherwise
 * it dispatches on the requested operation together with the layer's layerType. Each solve path
 * stores the layer on the request, builds a JSP view and an OperationTemplate configuration for
 * HTML or JSON, and lets an anonymous template forward the parameters to the client's
 * handleRequest. Any other combination, including an operation that does not fit the layer type,
 * falls through to rendering the layer description with StaticResourceTemplate.
 */
package com.esri.client.app.naserver;

import static com.esri.client.app.util.ClientAppUtil.clientFilePath;
import static com.esri.client.app.util.ClientAppUtil.createAGSInput;
import static com.esri.rf.util.RUtil.logger;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.AGSResponse;
import com.esri.client.app.templates.OperationTemplate;
import com.esri.client.app.templates.StaticResourceTemplate;
import com.esri.client.naserver.NetworkServiceClient;
import com.esri.rf.RException;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;

/**
 * Request handler for NAServer service layer resource.
 *
 */
public class NALayerHandler implements RHandler  {
  @Override
  public void service(RRequest rreq) throws IOException, ServletException {
    String serviceName = rreq.getNamedToken("serviceName");
    String layerName = rreq.getNamedToken("layerName");
    NetworkServiceClient naclient = new NetworkServiceClient(serviceName);
    JSONObject nalayer = naclient.getNetworkLayer(layerName);
    // A null result means the service returned no layer for that name; the message is logged at
    // severe level and then thrown unchanged.
    if (nalayer == null) {
      String msg = "9004$LAYER_NOT_EXIST";
      logger().severe(msg);
      throw new RException(msg);
    }
    // String.matches must match the whole value, and "(?i)" makes the comparison ignore case. A
    // missing layerType becomes "" and never matches, so "solve" sent to a closest facility layer
    // reaches the final else and shows the layer instead.
    if (rreq.isOperation("solve") && (nalayer.optString("layerType", "")).matches("(?i)esriNAServerRouteLayer")) {
      solve(rreq, naclient, nalayer);
    } else if (rreq.isOperation("solveClosestFacility") && (nalayer.optString("layerType", "")).matches("(?i)esriNAServerClosestFacilityLayer")) {
      solveClosestFacility(rreq, naclient, nalayer);
    } else if (rreq.isOperation("solveServiceArea") && (nalayer.optString("layerType", "")).matches("(?i)esriNAServerServiceAreaLayer")) {
      solveServiceArea(rreq, naclient, nalayer);
    } else {
      nalayer(rreq, serviceName, layerName);
    }
  }

  private void solve(RRequest rreq, final NetworkServiceClient naclient, final JSONObject nalayer) throws IOException, ServletException {
    logger().finest("In solveRoute");
    // The layer is put on the request before the template runs and is returned again from
    // requestAttributes under the same key.
    rreq.set("routeLayer", nalayer);
    // The title uses the layer's own layerName field, so a layer named Route gives "Solve Route (
    // Route )".
    RView view = RView.newInstance(clientFilePath("/naserver/solve.jsp"), "Solve Route" + " ( "+nalayer.optString("layerName") +" )");
    OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    cfg.paramsErrorMessage("Unable to solve route");
    cfg.executionErrorMessage("Error executing solve route");

    // The anonymous template supplies the two hooks; the final parameters let it capture naclient
    // and nalayer.
    new OperationTemplate(cfg) {
      @Override
      protected Map<String,Object> requestAttributes(AGSResponse response) {
        return RUtil.toMap(
            "solveResponse", response.toResponseJson(),
            "routeLayer", nalayer
         );
      }

      @Override
      protected AGSResponse doOperation(JSONObject params) {
        // The path is built from the layer JSON rather than the URL token: a layer named Route
        // sends "solve" to "networkLayers/Route", with input built from rreq.
        return naclient.handleRequest("networkLayers/"+nalayer.optString("layerName"), "solve", params, createAGSInput(rreq));
      }
    }.execute();
  }

  /**
   * Follows the same steps as solve, with its own view, attribute keys, error messages and remote
   * operation name.
   */
  private void solveClosestFacility(RRequest rreq, final NetworkServiceClient naclient, final JSONObject nalayer) throws IOException, ServletException {
    logger().finest("In solveClosestFacility");
    rreq.set("closestFacilityLayer", nalayer);
    RView view = RView.newInstance(clientFilePath("/naserver/solve-closest-facility.jsp"), "Solve Closest Facility" + " ( "+nalayer.optString("layerName") +" )");
    OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    cfg.paramsErrorMessage("Unable to solve closest facility");
    cfg.executionErrorMessage("Error executing solve closest facility");

    new OperationTemplate(cfg) {
      @Override
      protected Map<String,Object> requestAttributes(AGSResponse response) {
        return RUtil.toMap(
            "closestFacilityResponse", response.toResponseJson(),
            "closestFacilityLayer", nalayer
         );
      }

      @Override
      protected AGSResponse doOperation(JSONObject params) {
        return naclient.handleRequest("networkLayers/"+nalayer.optString("layerName"), "solveClosestFacility", params, createAGSInput(rreq));
      }
    }.execute();
  }

  /**
   * Follows the same steps as solve, using the service area view, keys and operation.
   */
  private void solveServiceArea(RRequest rreq, final NetworkServiceClient naclient, final JSONObject nalayer) throws IOException, ServletException {
    logger().finest("In solveServiceArea");
    rreq.set("serviceAreaLayer", nalayer);
    RView view = RView.newInstance(clientFilePath("/naserver/solve-service-area.jsp"), "Solve Service Area" + " ( "+nalayer.optString("layerName") +" )");
    OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    cfg.paramsErrorMessage("Unable to solve service area");
    cfg.executionErrorMessage("Error executing solve service area");

    new OperationTemplate(cfg) {
      @Override
      protected Map<String,Object> requestAttributes(AGSResponse response) {
        return RUtil.toMap(
            "serviceAreaResponse", response.toResponseJson(),
            "serviceAreaLayer", nalayer
         );
      }

      @Override
      protected AGSResponse doOperation(JSONObject params) {
        return naclient.handleRequest("networkLayers/"+nalayer.optString("layerName"), "solveServiceArea", params, createAGSInput(rreq));
      }
    }.execute();
  }

  /**
   * Builds its own client instead of reusing the one from service, and uses the layerName token
   * from the URL.
   */
  private void nalayer(RRequest rreq, String serviceName, final String layerName) throws IOException, ServletException {
    logger().finest("In nalayer");
    final NetworkServiceClient naclient = new NetworkServiceClient(serviceName);
    RView view = RView.newInstanceWithDefaultJsonUrl(clientFilePath("/naserver/nalayer.jsp"), layerName+" (NAServer)");
    StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    // The ETag comes from the service, so every layer of that service shares one value.
    cfg.etag(naclient.getServiceETag());

    new StaticResourceTemplate(cfg){
      @Override
      protected JSONObject doResource() {
        // The layer is fetched again here and once more in requestAttributes, rather than reusing
        // the response argument.
        return naclient.getNetworkLayer(layerName);
      }
      @Override
      protected Map<String,Object> requestAttributes(JSONObject response) {
        return RUtil.toMap("networkLayer", naclient.getNetworkLayer(layerName));
      }
    }.execute();
  }
}
