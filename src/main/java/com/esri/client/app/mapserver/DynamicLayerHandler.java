package com.esri.client.app.mapserver;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.AGSResponse;
import com.esri.client.app.ClientRequestParser;
import com.esri.client.app.templates.OperationTemplate;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.app.util.ClientUrlUtil;
import com.esri.client.mapserver.MapServiceClient;
import com.esri.rf.Breadcrumb;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RLink;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;

/**
 * Handles client side dynamic layer resource and it's query, generate renderer operations.
 * 
 */
public class DynamicLayerHandler implements RHandler {

  /**
   * Services a specific client side dynamic layer resource request.
   * @param rreq a wrapper for the client request
   * @throws IOException if an input or output error occurs
   * @throws ServletException if an exception occurs
   */
  @Override
  public void service(final RRequest rreq) throws IOException, ServletException {
    final String serviceName = rreq.getNamedToken("serviceName");
    // The "layer" attribute holds the parsed dynamic layer description. It is null when the
    // request carried none, and layer() handles that case by showing the form.
    final JSONObject layerDesc = (JSONObject)rreq.get("layer");
    
    // Only query and generateRenderer are operations here. Any other request, including one with
    // no operation, is served as the dynamic layer resource itself.
    if (rreq.isOperation("query")) {
      query(rreq, serviceName, layerDesc);
    }
    else if (rreq.isOperation("generateRenderer")) {
      generateRenderer(rreq, serviceName, layerDesc);
    }
    else {
      layer(rreq, serviceName, layerDesc);
    }
  }

  /**
   * Handles a specific client side dynamic layer generate renderer request.
   * @param rreq a wrapper for the client request
   * @param serviceName the map service name
   * @param layerDesc the full dynamic layer description
   * @throws IOException if an input or output error occurs
   * @throws ServletException if an exception occurs
   */
  private void generateRenderer(final RRequest rreq, final String serviceName, final JSONObject layerDesc)
    throws IOException, ServletException {
    RUtil.logger().finest("In generateRenderer");
    
    final RView view = RView.newInstance(ClientAppUtil.clientFilePath("/mapserver/dynamicLayerGenerateRenderer.jsp"),
      "Generate Renderer");
    
    if (rreq.isFormatIn(RFormat.HTML)) {
      final Map<?,?> params = rreq.getRequest().getParameterMap();
      // A missing parameter map counts as zero parameters.
      final int numParams = (params == null ? 0 : params.size());
      
      // An HTML request with no parameters, or with only the layer parameter, has nothing to run
      // yet, so the empty form is shown and the service is not called. Because && binds tighter
      // than ||, the layer test applies only when there is exactly one parameter.
      if (numParams == 0 || numParams == 1 && rreq.param("layer", null) != null) {
        rreq.forward(view);
        return;
      }
    }
    
    final MapServiceClient msclient = new MapServiceClient(serviceName);
    final OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    cfg.paramsErrorMessage("Unable to perform generate renderer operation");
    cfg.executionErrorMessage("Error performing generate renderer operation");
    
    new OperationTemplate(cfg) {
      @Override
      protected AGSResponse doOperation(final JSONObject params) {
        return msclient.handleRequest("dynamicLayer", "generateRenderer", params, ClientAppUtil.createAGSInput(rreq));
      }

      @Override
      protected Map<String,Object> requestAttributes(final AGSResponse response) {
        return RUtil.toMap("mapServiceClient", msclient, "generateRendererResponse", response.toResponseJson());
      }
    }.execute();
  }

  /**
   * Handles a specific client side dynamic layer query request.
   * @param rreq a wrapper for the client request
   * @param serviceName the map service name
   * @param layerDesc the full dynamic layer description
   * @throws IOException if an input or output error occurs
   * @throws ServletException if an exception occurs
   */
  private void query(final RRequest rreq, final String serviceName, final JSONObject layerDesc)
    throws IOException, ServletException {
    
    RUtil.logger().finest("In query");
    
    final RView view = RView.newInstance(ClientAppUtil.clientFilePath("/mapserver/dynamicLayerQuery.jsp"),
      "Query Dynamic Layer");
    
    if (rreq.isFormatIn(RFormat.HTML)) {
      final Map<?,?> params = rreq.getRequest().getParameterMap();
      final int numParams = (params == null ? 0 : params.size());
      
      // Same rule as generateRenderer: no parameters, or only "layer", shows the empty query form
      // for HTML.
      if (numParams == 0 || numParams == 1 && rreq.param("layer", null) != null) {
        rreq.forward(view);
        return;
      }
    }
    
    final MapServiceClient msclient = new MapServiceClient(serviceName);
    final OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
    // Query also allows AMF and KMZ output, and a KMZ response is named query.kmz.
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON, RFormat.AMF, RFormat.KMZ);
    cfg.paramsErrorMessage("Unable to perform query operation");
    cfg.executionErrorMessage("Error performing query operation");
    cfg.kmzFileName("query.kmz");
    
    new OperationTemplate(cfg) {
      @Override
      protected AGSResponse doOperation(final JSONObject params) {
        return msclient.handleRequest("dynamicLayer", "query", params, ClientAppUtil.createAGSInput(rreq));
      }

      @Override
      protected Map<String,Object> requestAttributes(final AGSResponse response) {
        return RUtil.toMap("mapServiceClient", msclient, "queryResponse", response.toResponseJson());
      }
    }.execute();
  }

  /**
   * Handles a specific dynamic layer resource request.
   * @param rreq a wrapper for the client request
   * @param serviceName the map service name
   * @param layer the full dynamic layer description
   * @throws IOException if an input or output error occurs
   * @throws ServletException if an exception occurs
   */
  private void layer(final RRequest rreq, final String serviceName, final JSONObject layer)
    throws IOException, ServletException {
    RUtil.logger().finest("In layer");
    
    final RView formView = RView.newInstance(ClientAppUtil.clientFilePath("/mapserver/dynamicLayerForm.jsp"),
      "Specify Dynamic Layer");
    
    // Without a layer description, HTML clients get the form to enter one and every other format
    // gets an invalid URL error.
    if (layer == null) {
      if (rreq.isFormatIn(RFormat.HTML)) {
        rreq.forward(formView);
        return;
      }
      rreq.throwInvalidUrlHE(true);
    }
    
    final MapServiceClient msclient = new MapServiceClient(serviceName);
    
    final RView view = RView.newInstance(ClientAppUtil.clientFilePath("/mapserver/dynamicLayer.jsp"),
      "Dynamic Layer");
    // The URL from dynamicLayerWithLayerParameter already carries the layer parameter, so the
    // format is joined with & rather than ?.
    view.setJsonUrl(ClientUrlUtil.dynamicLayerWithLayerParameter(rreq) + "&f=pjson");
    view.addLink(new RLink("Specify Another Dynamic Layer", ClientUrlUtil.dynamicLayer(rreq)));
    
    final OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    cfg.executionErrorMessage("Dynamic Layer not found");
    // If the service call fails, the entry form is shown again so the description can be changed.
    cfg.exceptionView(formView);
    
    new OperationTemplate(cfg) {
      @Override
      protected AGSResponse doOperation(final JSONObject params) {
        // An empty operation name asks for the dynamic layer resource itself rather than an
        // operation on it.
        return msclient.handleRequest("dynamicLayer", "", params, ClientAppUtil.createAGSInput(rreq));
      }

      @Override
      protected Map<String,Object> requestAttributes(final AGSResponse response) {
        final JSONObject dynamicLayer = response.toResponseJson();
        
        final String layerName = dynamicLayer.optString("name", null);
        if (layerName != null) {
          // This relies on the request parser having stored the breadcrumb. A missing one ends in
          // a NullPointerException on the next line.
          final Breadcrumb dynamicLayerBreadcrumb = (Breadcrumb)rreq.get(ClientRequestParser.DYNAMIC_LAYER_BREADCRUMB);
          // Example: name "Parcels" and breadcrumb "Dynamic Layer" give "Parcels (Dynamic Layer)".
          // Without a name, the breadcrumb and title keep their defaults.
          dynamicLayerBreadcrumb.setName(layerName + " (" + dynamicLayerBreadcrumb.getName() + ")");
          view.setTitle("Dynamic Layer (" + layerName + ")");
        }
        
        return RUtil.toMap("mapServiceClient", msclient, "dynamicLayer", dynamicLayer);
      }
    }.execute();
  }
}
