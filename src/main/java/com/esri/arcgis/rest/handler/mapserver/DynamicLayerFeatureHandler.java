/*
 * Shows one feature of a dynamic layer as an HTML page or as JSON. service parses the featureId
 * path token and reads the layer JSON from a request attribute, then calls dynamicFeature.
 * dynamicFeature builds a view linking to the feature's dynamic URL with the layer parameter. An
 * OperationTemplate fetches dynamicLayer/features/<id> from the map service and passes the layer,
 * the client and the response to the page.
 */
package com.esri.arcgis.rest.handler.mapserver;

import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.RView;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.templates.OperationTemplate;
import com.esri.arcgis.rest.handler.util.ClientAppUtil;
import com.esri.arcgis.rest.handler.util.ClientUrlUtil;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.mapserver.MapServiceClient;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

/**
 * Dynamic layer feature handler.
 */
public class DynamicLayerFeatureHandler implements RHandler
{

  /**
   * @see com.esri.arcgis.rest.framework.RHandler#service(com.esri.arcgis.rest.framework.RRequest)
   */
  @Override
  public void service(final RRequest rreq) throws IOException, ServletException
  {
    String serviceName = rreq.getNamedToken("serviceName");
    // The layer definition is read from a request attribute, not from a path token.
    JSONObject dynamicLayer = (JSONObject) rreq.get("layer");
    // Long.parseLong throws NumberFormatException for a missing or non-numeric token.
    long featureId = Long.parseLong(rreq.getNamedToken("featureId"));
    dynamicFeature(rreq, serviceName, dynamicLayer, featureId);
  }

  private void dynamicFeature(RRequest rreq, String serviceName, JSONObject dynamicLayer, final long featureId)
      throws IOException, ServletException
  {
    RUtil.logger().finest("In feature");
    final MapServiceClient msclient = new MapServiceClient(serviceName);
    // The view is created without a default JSON link, and the next line sets it to the feature
    // URL with the layer parameter plus f=pjson.
    RView view = RView.newInstance(ClientAppUtil.clientFilePath("/mapserver/dynamicLayerFeature.jsp"),
        "Feature (ID: " + featureId + ")");
    view.setJsonUrl(ClientUrlUtil.dynamicFeatureWithLayerParameter(rreq, featureId) + "&f=pjson");
    OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    cfg.executionErrorMessage("Feature (ID: " + featureId + ") not found");
    // Unlike the attachment handlers, gatherParams is not switched on in this config.
    new OperationTemplate(cfg)
    {
      @Override
      protected AGSResponse doOperation(JSONObject params)
      {
        // For example, featureId 42 gives "dynamicLayer/features/42".
        return msclient.handleRequest("dynamicLayer/features/" + featureId, "", params, ClientAppUtil.createAGSInput(rreq));
      }

      @Override
      protected Map<String, Object> requestAttributes(AGSResponse response)
      {
        // Gives the page the layer definition read in service alongside the client and the feature
        // JSON.
        return RUtil.toMap("mapServiceClient", msclient, "dynamicLayer", dynamicLayer, "featureResponse", response.toResponseJson());
      }
    }.execute();
  }
}
