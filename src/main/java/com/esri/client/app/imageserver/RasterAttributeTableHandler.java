/*
 * Returns an image service's raster attribute table as HTML or JSON through
 * StaticResourceTemplate. doResource fetches the table from the service client. requestAttributes
 * hands it, with the client, to rasterAttributeTable.jsp under the name rasterAttributeTable.
 */
package com.esri.client.app.imageserver;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.app.templates.StaticResourceTemplate;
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

public class RasterAttributeTableHandler implements RHandler {

  @Override
  public void service(RRequest rreq) throws IOException, ServletException {
    String serviceName = rreq.getNamedToken("serviceName");

    rasterAttributeTable(rreq, serviceName);
  }

  private void rasterAttributeTable(RRequest rreq, String serviceName) throws IOException, ServletException {
    RUtil.logger().finest("In rasterAttributeTable");
    RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/imageserver/rasterAttributeTable.jsp"),
            "Raster Attribute Table (" + serviceName + ")");

    final ImageServiceClient isclient = new ImageServiceClient(serviceName);
    StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    // The table is tagged with the service's ETag rather than with one derived from the table's
    // own contents.
    cfg.etag(isclient.getServiceETag());

    new StaticResourceTemplate(cfg) {

      @Override
      protected Map<String, Object> requestAttributes(JSONObject response) {
        return RUtil.toMap("imageServiceClient", isclient, "rasterAttributeTable", response);
      }

      @Override
      protected JSONObject doResource() {
        return isclient.rasterAttributeTable();
      }
    }.execute();
  }
}
