/*
 * Shows one raster catalog item, chosen by the rasterId path token, as HTML or JSON. doOperation
 * requests the item's resource from the image service. requestAttributes passes the item JSON, its
 * extent and the client to rasterCatalogItem.jsp.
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

public class RasterCatalogItemHandler implements RHandler {

  @Override
  public void service(RRequest rreq) throws IOException, ServletException {
    String serviceName = rreq.getNamedToken("serviceName");
    // A rasterId token that is not a decimal long makes parseLong throw NumberFormatException
    // before any service call.
    long rasterId = Long.parseLong(rreq.getNamedToken("rasterId"));

    rasterCatalogItem(rreq, serviceName, rasterId);
  }

  private void rasterCatalogItem(RRequest rreq, String serviceName, long rasterId) throws IOException, ServletException {
    RUtil.logger().finest("In rasterCatalogItem");
    RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/imageserver/rasterCatalogItem.jsp"),
            "Raster Catalog Item (ID: " + rasterId + ")");

    final ImageServiceClient isclient = new ImageServiceClient(serviceName);
    OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    cfg.executionErrorMessage("Raster (ID: " + rasterId + ") not found");
    // Parameter gathering is turned off and doOperation sends null parameters, so query-string
    // values never reach the service.
    cfg.gatherParams(false);

    new OperationTemplate(cfg) {

      @Override
      protected AGSResponse doOperation(JSONObject params) {
        return isclient.handleRequest("rasterCatalogItems/" + rasterId, "", null, ClientAppUtil.createAGSInput(rreq));
      }

      @Override
      protected Map<String, Object> requestAttributes(AGSResponse response) {
        // The extent comes from the response properties and is null when the item has none.
        JSONObject extent = response.getResponseProperties().optJSONObject("extent");

        return RUtil.toMap(
                "imageServiceClient", isclient,
                "rasterCatalogItem", response.toResponseJson(),
                "rasterExtent", extent);
      }
    }.execute();
  }
}
