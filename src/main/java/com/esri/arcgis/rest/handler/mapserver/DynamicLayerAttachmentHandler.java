/*
 * Serves one attachment of a feature in a dynamic layer. service parses the featureId and
 * attachmentId path tokens as longs and passes them to attachment. attachment runs an
 * OperationTemplate with no view: doOperation sends the gathered params to the feature's
 * attachment path on the map service. The handleResponse override then hands the raw response to
 * ClientAppUtil.attachmentResponse instead of rendering a page.
 */
package com.esri.arcgis.rest.handler.mapserver;

import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.templates.OperationTemplate;
import com.esri.arcgis.rest.handler.util.ClientAppUtil;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.mapserver.MapServiceClient;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

/**
 * Dynamic layer attachment handler.
 */
public class DynamicLayerAttachmentHandler implements RHandler
{

  /**
   * @see com.esri.arcgis.rest.framework.RHandler#service(com.esri.arcgis.rest.framework.RRequest)
   */
  @Override
  public void service(final RRequest rreq) throws IOException, ServletException
  {
    String serviceName = rreq.getNamedToken("serviceName");
    JSONObject dynamicLayer = (JSONObject) rreq.get("layer");
    // Long.parseLong throws NumberFormatException for a missing or non-numeric token, before any
    // service call is made.
    long featureId = Long.parseLong(rreq.getNamedToken("featureId"));
    long attachmentId = Long.parseLong(rreq.getNamedToken("attachmentId"));
    attachment(rreq, serviceName, dynamicLayer, featureId, attachmentId);
  }

  private void attachment(RRequest rreq, String serviceName, JSONObject dynamicLayer, final long featureId, final long attachmentId)
      throws IOException, ServletException
  {
    RUtil.logger().finest("In dynamic layer attachment");
    final MapServiceClient msclient = new MapServiceClient(serviceName);
    OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, null);
    // This message is used when the operation fails, so a missing attachment is reported in terms
    // of its feature id.
    cfg.executionErrorMessage("Feature (ID: " + featureId + ") not found");
    cfg.gatherParams(true);
    new OperationTemplate(cfg)
    {
      @Override
      protected AGSResponse doOperation(JSONObject params)
      {
        // For example, featureId 7 and attachmentId 3 give
        // "dynamicLayer/features/7/attachments/3".
        return msclient.handleRequest("dynamicLayer/features/" + featureId + "/attachments/" + attachmentId, "", params,
            ClientAppUtil.createAGSInput(rreq));
      }

      @Override
      protected Map<String, Object> requestAttributes(AGSResponse response)
      {
        // There is no view to fill, so no attributes are needed.
        return null;
      }

      @Override
      protected void handleResponse(AGSResponse response) throws ServletException, IOException
      {
        // Overriding handleResponse hands output to ClientAppUtil.attachmentResponse, so the
        // attachment body goes back in place of the template's usual rendering.
        ClientAppUtil.attachmentResponse(rreq, response);
      }
    }.execute();
  }
}
