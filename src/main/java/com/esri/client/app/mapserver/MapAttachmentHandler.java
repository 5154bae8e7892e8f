package com.esri.client.app.mapserver;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.AGSResponse;
import com.esri.client.app.templates.OperationTemplate;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.mapserver.MapServiceClient;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.util.RUtil;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;

/**
 * Handles client side map service feature attachment resource requests.
 * 
 */
public class MapAttachmentHandler implements RHandler {

  /**
   * Services a specific map service attachment request.
   * @param rreq a wrapper for the client request
   * @throws IOException if an input or output error occurs
   * @throws ServletException if an exception occurs
   */
  @Override
  public void service(final RRequest rreq) throws IOException, ServletException {
    final String serviceName = rreq.getNamedToken("serviceName");
    // The numeric tokens go through Long.parseLong, so a missing or non-numeric id throws
    // NumberFormatException before any service call.
    final long layerId = Long.parseLong(rreq.getNamedToken("layerId"));
    final long featureId = Long.parseLong(rreq.getNamedToken("featureId"));
    final long attachmentId = Long.parseLong(rreq.getNamedToken("attachmentId"));
    // The job id comes from the named token "jodId" and is null for attachments outside a job.
    final String jobId = rreq.getNamedToken("jodId");
    
    attachment(rreq, serviceName, layerId, featureId, attachmentId, jobId);
  }

  /**
   * Handles a specific map service attachment sub-resource request.
   * @param rreq a wrapper for the client request
   * @param serviceName the map service name
   * @param layerId the layer id
   * @param featureId the feature id
   * @param attachmentId the attachment id
   * @param jobId the job id
   * @throws IOException if an input or output error occurs
   * @throws ServletException if an exception occurs
   */
  private void attachment(final RRequest rreq, final String serviceName, final long layerId, final long featureId,
                          final long attachmentId, final String jobId)
    throws IOException, ServletException {
    RUtil.logger().finest("In attachment");
    
    final MapServiceClient msclient = new MapServiceClient(serviceName);
    // No view and no supported formats are set, because the attachment bytes are written directly
    // by handleResponse.
    final OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, null);
    cfg.executionErrorMessage("Attachment (ID: " + attachmentId + ") not found");
    // An attachment needs no query parameters, so an empty query string is accepted.
    cfg.emptyQueryStringAllowed(true);
    
    new OperationTemplate(cfg) {
      @Override
      protected AGSResponse doOperation(final JSONObject params) {
        // Example: job j1, layer 2, feature 5, attachment 7 gives
        // "jobs/j1/layers/2/features/5/attachments/7". Without a job it is
        // "layers/2/features/5/attachments/7".
        return msclient.handleRequest((jobId == null ? "" : "jobs/" + jobId + "/") +
                                      "layers/" + layerId + "/features/" + featureId + "/attachments/" +
                                      attachmentId, "", params, ClientAppUtil.createAGSInput(rreq));
      }

      @Override
      protected Map<String,Object> requestAttributes(final AGSResponse response) {
        // data response; no attributes
        return null;
      }

      @Override
      protected void handleResponse(final AGSResponse response) throws ServletException, IOException {
        ClientAppUtil.attachmentResponse(rreq, response);
      }
    }.execute();
  }
}
