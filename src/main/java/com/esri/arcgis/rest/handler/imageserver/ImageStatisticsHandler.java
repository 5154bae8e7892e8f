/*
 * Serves the statistics resource of an image service as HTML or JSON. service reads the
 * serviceName token and imageStatistics builds a view and a client for that service, then runs an
 * anonymous StaticResourceTemplate. The template's doResource forwards the request parameters to
 * the service's statistics operation, and requestAttributes exposes the client and the result JSON
 * to the statistics page.
 */
package com.esri.arcgis.rest.handler.imageserver;

import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.RView;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.templates.StaticResourceTemplate;
import com.esri.arcgis.rest.handler.util.ClientAppUtil;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.imageserver.ImageServiceClient;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

/**
 * Handles image service statistics requests.
 */
public class ImageStatisticsHandler implements RHandler {

  @Override
  public void service(RRequest rreq) throws IOException, ServletException {

    String serviceName = rreq.getNamedToken("serviceName");
    imageStatistics(rreq, serviceName);
  }

  private void imageStatistics(RRequest rreq, String serviceName) throws IOException, ServletException {

    RUtil.logger().finest("In imageserver statistics");

    RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/imageserver/statistics.jsp"), serviceName + " (ImageServer)");
    // Declared final so the anonymous template subclass below can capture it and use the same
    // client in both overridden methods.
    final ImageServiceClient isclient = new ImageServiceClient(serviceName);

    StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    // The ETag comes from the service client rather than from the statistics result, so it is set
    // on the config before execute and before doResource runs.
    cfg.etag(isclient.getServiceETag());

    new StaticResourceTemplate(cfg) {

      @Override
      protected Map<String, Object> requestAttributes(JSONObject response) {
        return RUtil.toMap("imageServiceClient", isclient, "statistics", response);
      }

      @Override
      protected JSONObject doResource() {
        AGSResponse agsResponse = isclient.handleRequest("statistics", "", rreq.paramsToJson(), ClientAppUtil.createAGSInput(rreq, null, false));
        return agsResponse.toResponseJson();
      }

    }.execute();

  }
}
