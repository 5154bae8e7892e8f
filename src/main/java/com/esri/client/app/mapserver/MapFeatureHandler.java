package com.esri.client.app.mapserver;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.AGSResponse;
import com.esri.client.app.ClientRequestParser;
import com.esri.client.app.templates.OperationTemplate;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.mapserver.MapServiceClient;
import com.esri.rf.Breadcrumb;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;

/**
 * Handles client side map service feature resource requests.
 * 
 */
public class MapFeatureHandler implements RHandler {

  /**
   * Services a specific map service feature request.
   * @param rreq a wrapper for the client request
   * @throws IOException if an input or output error occurs
   * @throws ServletException if an exception occurs
   */
  @Override
  public void service(final RRequest rreq) throws IOException, ServletException {
    final String serviceName = rreq.getNamedToken("serviceName");
    // Long.parseLong rejects a missing or non-numeric layer or feature id with
    // NumberFormatException.
    final long layerId = Long.parseLong(rreq.getNamedToken("layerId"));
    final long featureId = Long.parseLong(rreq.getNamedToken("featureId"));
    // The job id comes from the named token "jodId" and is null outside a job.
    final String jobId = rreq.getNamedToken("jodId");
    
    feature(rreq, serviceName, layerId, featureId, jobId);
  }

  /**
   * Handles a specific map service feature sub-resource request.
   * @param rreq a wrapper for the client request
   * @param serviceName the map service name
   * @param layerId the layer id
   * @param featureId the feature id
   * @param jobId the job id
   * @throws IOException if an input or output error occurs
   * @throws ServletException if an exception occurs
   */
  private void feature(final RRequest rreq, final String serviceName, final long layerId, final long featureId, final String jobId)
    throws IOException, ServletException {
    RUtil.logger().finest("In feature");
    
    final MapServiceClient msclient = new MapServiceClient(serviceName);
    
    // The service is asked for the layer name only for HTML outside a job. Job results and
    // non-HTML formats show the numeric layer id in the breadcrumb.
    final String layerName = jobId == null && rreq.isFormatIn(RFormat.HTML) ? msclient.getLayerName(layerId)
      : Long.toString(layerId);
    // This relies on the request parser having stored the layer breadcrumb, otherwise setName
    // throws NullPointerException.
    final Breadcrumb layerBreadcrumb = (Breadcrumb)rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
    layerBreadcrumb.setName(layerName);
    
    final RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/mapserver/msfeature.jsp"),
      "Feature (ID: " + featureId + ")");
    final OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    cfg.executionErrorMessage("Feature (ID: " + featureId + ") not found");
    // A feature can be fetched with no query parameters.
    cfg.emptyQueryStringAllowed(true);
    cfg.gatherParams(true);
    
    new OperationTemplate(cfg) {
      @Override
      protected AGSResponse doOperation(final JSONObject params) {
        // Example: layer 2, feature 5 gives "layers/2/features/5", or
        // "jobs/j1/layers/2/features/5" with job j1.
        return msclient.handleRequest((jobId == null ? "" : "jobs/" + jobId + "/") +
                                      "layers/" + layerId + "/features/" + featureId, "", params,
                                      ClientAppUtil.createAGSInput(rreq));
      }

      @Override
      protected Map<String,Object> requestAttributes(final AGSResponse response) {
        return RUtil.toMap("mapServiceClient", msclient, "featureResponse", response.toResponseJson());
      }
    }.execute();
  }
}
