/*
 * Shows the raster info of one catalog item, chosen by rasterId, as HTML or JSON. doOperation
 * forwards the gathered request parameters to the item's info resource. requestAttributes passes
 * the resulting JSON and the client to rasterInfo.jsp.
 */
package com.esri.client.app.imageserver;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.AGSResponse;
import com.esri.client.app.templates.OperationTemplate;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.imageserver.ImageServiceClient;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;

public class RasterInfoHandler implements RHandler {

  @Override
  public void service(RRequest rreq) throws IOException, ServletException {
    String serviceName = rreq.getNamedToken("serviceName");
    // rasterId must parse as a long; otherwise NumberFormatException is thrown before the view is
    // built.
    long rasterId = Long.parseLong(rreq.getNamedToken("rasterId"));

    rasterInfo(rreq, serviceName, rasterId);
  }

  private void rasterInfo(RRequest rreq, String serviceName, long rasterId) throws IOException, ServletException {
    RUtil.logger().finest("In rasterInfo");
    RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/imageserver/rasterInfo.jsp"),
            "Raster Info (ID: " + rasterId + ")");

    final ImageServiceClient isclient = new ImageServiceClient(serviceName);
    OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    cfg.executionErrorMessage("Raster Info (ID: " + rasterId + ") not found");
    // An empty query string is accepted, so the info page can be opened by its bare URL.
    cfg.emptyQueryStringAllowed(true);

    new OperationTemplate(cfg) {

      @Override
      protected AGSResponse doOperation(JSONObject params) {
        // For rasterId 12 the resource path is rasterCatalogItems/12/info.
        return isclient.handleRequest("rasterCatalogItems/" + rasterId + "/info", "", params, ClientAppUtil.createAGSInput(rreq));
      }

      @Override
      protected Map<String, Object> requestAttributes(AGSResponse response) {
        return RUtil.toMap("imageServiceClient", isclient, "rasterInfo", response.toResponseJson());
      }
    }.execute();
  }
}
