/*
 * Exports an image of one raster catalog item, chosen by rasterId, as HTML, JSON or a raw image.
 * paramsCheck requires a bbox and fills in defaults for size and format. doOperation sends the
 * parameters to the item's image operation, and requestAttributes gives the response JSON to
 * rasterImage.jsp.
 */
package com.esri.client.app.imageserver;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.AGSResponse;
import com.esri.client.app.templates.OperationTemplate;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.imageserver.ImageServiceClient;
import com.esri.client.util.ClientUtil;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;

public class RasterImageHandler implements RHandler {

  public void service(RRequest rreq) throws IOException, ServletException {
    String serviceName = rreq.getNamedToken("serviceName");
    long rasterId = Long.parseLong(rreq.getNamedToken("rasterId"));

    rasterImage(rreq, serviceName, rasterId);
  }

  private void rasterImage(RRequest rreq, String serviceName, long rasterId) throws IOException, ServletException {
    RUtil.logger().finest("In rasterCatalogItem");
    RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/imageserver/rasterImage.jsp"),
            "Raster Image (ID: " + rasterId + ")");

    final ImageServiceClient isclient = new ImageServiceClient(serviceName);
    OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON, RFormat.IMAGE);
    cfg.paramsErrorMessage("Unable to generate raster image");
    cfg.executionErrorMessage("Error generate raster image");
    // The image content type follows the format request parameter, defaulting to jpgpng, the same
    // default paramsCheck applies.
    cfg.imageContentType(ClientUtil.getImageMimeType(rreq.param("format", "jpgpng")));

    new OperationTemplate(cfg) {

      @Override
      protected void paramsCheck(JSONObject params) {

        // A missing bbox is recorded as an error message; unlike size and format, it gets no
        // default.
        if (!params.has("bbox", true)) {
          rreq.addErrorMessage("bbox must be specified");
        }
        // Without a size, a 400 by 400 pixel image is requested.
        if (!params.has("size", true)) {
          params.put("size", "400,400");
        }
        if (!params.has("format", true)) {
          params.put("format", "jpgpng");
        }
      }

      @Override
      protected AGSResponse doOperation(JSONObject params) {
        // The export path embeds the raster id, so rasterId 7 gives rasterCatalogItems/7/image.
        return isclient.handleRequest("rasterCatalogItems/" + rasterId + "/image", "", params, ClientAppUtil.createAGSInput(rreq));
      }

      @Override
      protected Map<String, Object> requestAttributes(AGSResponse response) {
        return RUtil.toMap(
                "imageServiceClient", isclient,
                "rasterImageResponse", response.toResponseJson());
      }
    }.execute();
  }
}
