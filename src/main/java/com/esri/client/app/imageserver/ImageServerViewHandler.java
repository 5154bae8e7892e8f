/*
 * Serves the root view of an image service as HTML, JSON, JavaScript API or layer file through
 * OperationTemplate. doOperation asks the service for its root resource and keeps only the
 * contents object. requestAttributes passes that JSON and the client to imageserver.jsp. Formats
 * that reach handleOtherResponse take one of two paths: LAYER makes a second service request and
 * returns a .lyr attachment, and any other format is forwarded to the JavaScript API JSP.
 */
package com.esri.client.app.imageserver;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.AGSResponse;
import com.esri.client.app.templates.OperationTemplate;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.app.util.ClientUrlUtil;
import com.esri.client.imageserver.ImageServiceClient;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RLink;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;

public class ImageServerViewHandler implements RHandler {

  @Override
  public void service(RRequest rreq) throws IOException, ServletException {
    String serviceName = rreq.getNamedToken("serviceName");

    imageserverView(rreq, serviceName);
  }

  private void imageserverView(final RRequest rreq, final String serviceName) throws IOException, ServletException {
    // viewId is optional and appears only in log and error text, so a missing value prints as null
    // there.
    final String viewID = rreq.param("viewId", null);
    RUtil.logger().finest("In imageserver view: " + viewID);
    RView view = RView.newInstance(ClientAppUtil.clientFilePath("/imageserver/imageserver.jsp"), serviceName + " (ImageServer)");
    // The SOAP link points at the WSDL of the same service's SOAP endpoint.
    view.addLink(new RLink("SOAP", ClientUrlUtil.soapService(rreq) + "?wsdl"));

    final ImageServiceClient isclient = new ImageServiceClient(serviceName);
    OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON, RFormat.JSAPI, RFormat.LAYER);
    cfg.paramsErrorMessage("Unable to perform imageserver operation on view: " + viewID);
    cfg.executionErrorMessage("Error performing imageserver operation on view: " + viewID);

    new OperationTemplate(cfg) {

      @Override
      protected AGSResponse doOperation(JSONObject params) {
        // Empty operation and resource names address the service root.
        AGSResponse response = isclient.handleRequest("", "", params, ClientAppUtil.createAGSInput(rreq));

        JSONObject jsonObj = null;
        if (response != null) {
          jsonObj = toAggregatedResourceForView(response);
        }
        // Only the contents object is re-wrapped as the response body; when the service gave no
        // response or no contents, the body is null.
        return AGSResponse.newInstance(jsonObj != null ? jsonObj.toString().getBytes() : null, null);
      }

      @Override
      protected Map<String, Object> requestAttributes(AGSResponse response) {
        return RUtil.toMap(
                "imageServiceClient", isclient,
                "serviceInfo", response.toResponseJson());
      }

      @Override
      protected void handleOtherResponse(AGSResponse response) throws ServletException, IOException {
        switch (rreq.getFormat()) {
          case LAYER:
            JSONObject json = new JSONObject();
            // v is passed on only when it is non-empty, and secure is the string true or false
            // depending on whether a user is present in the request.
            if (!RUtil.isEmptyString(rreq.param("v"))) {
              json.put("v", rreq.param("v"));
            }
            if (ClientAppUtil.isUserPresentInRequest(rreq)) {
              json.put("secure", "true");
            } else {
              json.put("secure", "false");
            }

            // This second request carries only v and secure, not the parameters gathered for
            // doOperation.
            AGSResponse agsResponse = isclient.handleRequest("", "", json, ClientAppUtil.createAGSInput(rreq));
            // Slashes and spaces both become underscores for the attachment name; folder/My Image
            // yields folder_My_Image.lyr.
            String fname = serviceName.replace('/', '_').replace(' ', '_');
            rreq.writeByteArrayResponse(agsResponse.getResponse(), RUtil.toMap(
                    "Content-Type", "application/octet-stream",
                    "Content-Disposition", "attachment; filename=\"" + fname + ".lyr\""));
            break;
          default:
            rreq.getRequest().getRequestDispatcher(ClientAppUtil.clientFilePath("/imageserver/imageserverJSAPI.jsp")).forward(rreq.getRequest(), rreq.getResponse());
            break;
        }
      }
    }.execute();
  }

  /**
   * Some json properties that are needed for displaying all views.
   * @param agsResponse
   * @return object that has properties from ags response
   */
  private static JSONObject toAggregatedResourceForView(AGSResponse agsResponse) {
    // Returns null when the response JSON has no contents object, which doOperation turns into a
    // null body.
    JSONObject response = agsResponse.toResponseJson();
    return response.optJSONObject("contents");
  }
}
