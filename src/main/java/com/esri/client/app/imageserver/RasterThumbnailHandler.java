/*
 * Streams the thumbnail image of one raster catalog item, chosen by rasterId. doOperation fetches
 * it from the item's info/thumbnail resource, passing image to createAGSInput. handleResponse
 * writes the bytes with the service's content type. On an error response it copies the service's
 * messages into the request and throws HttpException.
 */
package com.esri.client.app.imageserver;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.AGSResponse;
import com.esri.client.app.templates.OperationTemplate;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.imageserver.ImageServiceClient;
import com.esri.rf.HttpException;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.util.RUtil;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;

public class RasterThumbnailHandler implements RHandler {

  @Override
  public void service(RRequest rreq) throws IOException, ServletException {
    String serviceName = rreq.getNamedToken("serviceName");
    long rasterId = Long.parseLong(rreq.getNamedToken("rasterId"));

    rasterThumbnail(rreq, serviceName, rasterId);
  }

  private void rasterThumbnail(RRequest rreq, String serviceName, long rasterId) throws IOException, ServletException {
    RUtil.logger().finest("In rasterThumbnail");

    final ImageServiceClient isclient = new ImageServiceClient(serviceName);
    // No view is passed, because handleResponse writes the thumbnail bytes itself.
    OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, null);
    cfg.supportedFormats(RFormat.HTML, RFormat.IMAGE);
    cfg.executionErrorMessage("Raster Thumbnail (ID: " + rasterId + ") not found");
    cfg.emptyQueryStringAllowed(true);

    new OperationTemplate(cfg) {

      @Override
      protected AGSResponse doOperation(JSONObject params) {
        // The extra image argument to createAGSInput differs from the one-argument form the other
        // handlers use.
        return isclient.handleRequest("rasterCatalogItems/" + rasterId + "/info/thumbnail", "", params, ClientAppUtil.createAGSInput(rreq, "image"));
      }

      @Override
      protected Map<String, Object> requestAttributes(AGSResponse response) {
        // Returns null; the overridden handleResponse below does not read request attributes.
        return null;
      }

      @Override
      protected void handleResponse(AGSResponse response) throws ServletException, IOException {
        // Error responses copy the service's messages into the request before HttpException is
        // thrown.
        if (response.isErrorResponse()) {
          rreq.toErrorMessages(response.toResponseJson());
          throw new HttpException("Error generating raster thumbnail");
        } else {
          JSONObject responseProps = response.getResponseProperties();
          // The content type falls back to application/octet-stream when the service gives none.
          String contentType = responseProps.optString("Content-Type", "application/octet-stream");
          rreq.writeByteArrayResponse(response.getResponse(), RUtil.toMap("Content-Type", contentType));
        }
      }
    }.execute();
  }
}
