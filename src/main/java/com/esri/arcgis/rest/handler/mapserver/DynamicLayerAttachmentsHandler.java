/*
 * Lists the attachment infos of one feature in a dynamic layer as an HTML page or as JSON. service
 * parses the featureId path token as a long, and attachments builds the view whose JSON link
 * points to the dynamic attachment-infos URL. An OperationTemplate with gathered params sends the
 * request to the feature's attachments path on the map service. It then exposes the client and the
 * response JSON to the page as request attributes.
 */
package com.esri.arcgis.rest.handler.mapserver;

import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.RView;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.templates.OperationTemplate;
import com.esri.arcgis.rest.handler.util.ClientAppUtil;
import com.esri.arcgis.rest.handler.util.ClientUrlUtil;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.mapserver.MapServiceClient;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

/**
 * Dynamic layer attachments handler.
 */
public class DynamicLayerAttachmentsHandler implements RHandler
{

  /**
   * @see com.esri.arcgis.rest.framework.RHandler#service(com.esri.arcgis.rest.framework.RRequest)
   */
  @Override
  public void service(final RRequest rreq) throws IOException, ServletException
  {
    String serviceName = rreq.getNamedToken("serviceName");
    JSONObject dynamicLayer = (JSONObject) rreq.get("layer");
    // A missing or non-numeric token makes parseLong throw NumberFormatException.
    long featureId = Long.parseLong(rreq.getNamedToken("featureId"));
    attachments(rreq, serviceName, dynamicLayer, featureId);
  }

  private void attachments(RRequest rreq, String serviceName, JSONObject dynamicLayer, final long featureId)
      throws IOException, ServletException
  {
    RUtil.logger().finest("In dynamic layer attachments");
    final MapServiceClient msclient = new MapServiceClient(serviceName);
    RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/mapserver/dynamicLayerAttachments.jsp"),
        "Attachment Infos (Feature ID: " + featureId + ")");
    // The token is parsed again here and gives the same value as featureId. The f=pjson suffix
    // makes the page link to pretty-printed JSON.
    view.setJsonUrl(ClientUrlUtil.dynamicAttachmentInfos(rreq, Long.parseLong(rreq.getNamedToken("featureId"))) + "&f=pjson");
    OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    // Any failed operation is reported as the feature not being found.
    cfg.executionErrorMessage("Feature (ID: " + featureId + ") not found");
    cfg.gatherParams(true);
    new OperationTemplate(cfg)
    {
      @Override
      protected AGSResponse doOperation(JSONObject params)
      {
        // For example, featureId 12 gives "dynamicLayer/features/12/attachments".
        return msclient.handleRequest("dynamicLayer/features/" + featureId + "/attachments", "", params,
            ClientAppUtil.createAGSInput(rreq));
      }

      @Override
      protected Map<String, Object> requestAttributes(AGSResponse response)
      {
        // The page reads the client under "mapServiceClient" and the listing under
        // "attachmentInfosResponse".
        return RUtil.toMap("mapServiceClient", msclient, "attachmentInfosResponse", response.toResponseJson());
      }
    }.execute();
  }
}
