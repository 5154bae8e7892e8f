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
 * Handles client side map service feature attachments resource requests.
 * 
 */
public class MapAttachmentsHandler implements RHandler {

  /**
   * Services a specific map service attachments request.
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
    
    attachments(rreq, serviceName, layerId, featureId, jobId);
  }

  /**
   * Handles a specific map service attachments sub-resource request.
   * @param rreq a wrapper for the client request
   * @param serviceName the map service name
   * @param layerId the layer id
   * @param featureId the feature id
   * @param jobId the job id
   * @throws IOException if an input or output error occurs
   * @throws ServletException if an exception occurs
   */
  private void attachments(final RRequest rreq, final String serviceName, final long layerId, final long featureId, final String jobId)
    throws IOException, ServletException {
    RUtil.logger().finest("In attachments");
    
    final MapServiceClient msclient = new MapServiceClient(serviceName);
    // The layer name is looked up from the service only for HTML outside a job, where the breadcrumb is shown.
    // Other formats and job results skip that call and use the numeric id.
    final String layerName = rreq.isFormatIn(RFormat.HTML) && jobId == null ? msclient.getLayerName(layerId) : Long.toString(layerId);
    // This relies on the request parser having stored the layer breadcrumb, otherwise setName
    // throws NullPointerException.
    final Breadcrumb layerBreadcrumb = (Breadcrumb)rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
    layerBreadcrumb.setName(layerName);
    
    final RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/mapserver/msattachments.jsp"),
      "Attachment Infos (Feature ID: " + featureId + ")");
    final OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    cfg.executionErrorMessage("Feature (ID: " + featureId + ") not found");
    // Listing attachment infos needs no query parameters.
    cfg.emptyQueryStringAllowed(true);
    
    new OperationTemplate(cfg) {
      @Override
      protected AGSResponse doOperation(final JSONObject params) {
        // Example: layer 2, feature 5, no job gives "layers/2/features/5/attachments". Job j1
        // prefixes "jobs/j1/".
        return msclient.handleRequest((jobId == null ? "" : "jobs/" + jobId + "/") +
                                      "layers/" + layerId + "/features/" + featureId + "/attachments", "", params,
                                      ClientAppUtil.createAGSInput(rreq));
      }

      @Override
      protected Map<String,Object> requestAttributes(final AGSResponse response) {
        return RUtil.toMap("mapServiceClient", msclient, "attachmentInfosResponse", response.toResponseJson());
      }
    }.execute();
  }
}
