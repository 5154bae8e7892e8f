/*
 * Handles requests for one layer of a mobile service, identified by the serviceName and layerId
 * path tokens. service picks a branch by operation name. Each of the four export and import
 * operations runs an OperationTemplate that relays the request parameters to the mobile service
 * under "layers/<id>". Any other request shows the layer resource through a
 * StaticResourceTemplate. Each branch builds its own MobileServiceClient and JSP view and allows
 * HTML and JSON output.
 */
package com.esri.arcgis.rest.handler.mobileserver;

import com.esri.arcgis.rest.framework.Breadcrumb;
import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.RView;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.ClientRequestParser;
import com.esri.arcgis.rest.handler.templates.OperationTemplate;
import com.esri.arcgis.rest.handler.templates.StaticResourceTemplate;
import com.esri.arcgis.rest.handler.util.ClientAppUtil;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.mobileserver.MobileServiceClient;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

public class MobileLayerHandler implements RHandler {

  public void service(RRequest rreq) throws IOException, ServletException {
  	String serviceName = rreq.getNamedToken("serviceName");
  	// Long.parseLong throws NumberFormatException for a non-numeric layer token, before any branch
  	// runs.
  	long layerId = Long.parseLong(rreq.getNamedToken("layerId"));
  	
  	if (rreq.isOperation("exportChanges")) {
  		exportChanges(rreq, serviceName, layerId);
  	}
  	else if (rreq.isOperation("exportAttachments")) {
  		exportAttachments(rreq, serviceName, layerId);
  	}
  	else if (rreq.isOperation("importChanges")) {
  		importChanges(rreq, serviceName, layerId);
  	}
  	else if (rreq.isOperation("importAttachments")) {
  		importAttachments(rreq, serviceName, layerId);
  	}
  	else {
      layer(rreq, serviceName, layerId);
  	}
  }
  
  private void layer(RRequest rreq, String serviceName, long layerId) throws IOException, ServletException {

    RUtil.logger().finest("In layer");
    final MobileServiceClient client = new MobileServiceClient(serviceName);
    // Only HTML output needs the layer's display name, so other formats skip that service call and
    // use the numeric id instead, e.g. "7".
    String layerName = rreq.isFormatIn(RFormat.HTML) ? client.getLayerName(layerId) : Long.toString(layerId);
    // The breadcrumb must already be on the request under LAYER_BREADCRUMB, since setName is
    // called on it directly; it then shows the layer name or id.
    Breadcrumb layerBreadcrumb = (Breadcrumb)rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
    layerBreadcrumb.setName(layerName);

    RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/mobileserver/mobilelayer.jsp"), "Mobile Layer: " + layerName + " (ID: " + layerId + ")");
    StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    // Uses the service-wide ETag, which is the same for every layer of the service.
    cfg.etag(client.getServiceETag());

    new StaticResourceTemplate(cfg) {
      protected Map<String, Object> requestAttributes(JSONObject response) {
        return RUtil.toMap("mobileServiceClient", client, "layerInfo", response);
      }
      // The layer JSON fetched here is what requestAttributes receives as response and exposes to
      // the JSP as layerInfo.
      protected JSONObject doResource() {
        return client.getLayer(layerId);
      }
    }.execute(); 
  }
  
  /**
   * The four operation methods share one pattern: a view and error messages naming the layer, then
   * doOperation relays the parsed parameters. The call carries the layer path and operation name,
   * e.g. "layers/3" and "exportChanges", with the request input from ClientAppUtil.createAGSInput.
   */
  private void exportChanges(RRequest rreq, String serviceName, final long layerId) throws IOException, ServletException {

    RUtil.logger().finest("In mobile server exportChanges");
    final MobileServiceClient msClient = new MobileServiceClient(serviceName);
    
    RView view = RView.newInstance(ClientAppUtil.clientFilePath("/mobileserver/exportChanges.jsp"), "Export Changes LayerId: " + layerId + ")");
    OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    // Separate messages for invalid parameters and for execution errors, both naming the layer.
    cfg.paramsErrorMessage("Unable to perform exportChanges operation on layer " + layerId);
    cfg.executionErrorMessage("Error performing exportChanges operation on layer " + layerId);

    new OperationTemplate(cfg) {
      protected AGSResponse doOperation(JSONObject params) {
        return msClient.handleRequest("layers/" + layerId, "exportChanges", params, ClientAppUtil.createAGSInput(rreq));
      }
      protected Map<String, Object> requestAttributes(AGSResponse response) {
        // The result is stored under exportChangesResponse; the attribute key differs per
        // operation and must match what its JSP reads.
        return RUtil.toMap("exportChangesResponse", response.toResponseJson());
      }
    }.execute();
  }
  
  private void exportAttachments(RRequest rreq, String serviceName, final long layerId) throws IOException, ServletException {

    RUtil.logger().finest("In mobile server exportAttachments");
    final MobileServiceClient msClient = new MobileServiceClient(serviceName);
    
    RView view = RView.newInstance(ClientAppUtil.clientFilePath("/mobileserver/exportAttachments.jsp"), "Export Attachments LayerId: " + layerId + ")");
    OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    cfg.paramsErrorMessage("Unable to perform exportAttachments operation on layer " + layerId);
    cfg.executionErrorMessage("Error performing exportAttachments operation on layer " + layerId);

    new OperationTemplate(cfg) {
      protected AGSResponse doOperation(JSONObject params) {
        return msClient.handleRequest("layers/" + layerId, "exportAttachments", params, ClientAppUtil.createAGSInput(rreq)); 
      }
      protected Map<String, Object> requestAttributes(AGSResponse response) {
        // Stored under exportAttachments, with no Response suffix, for exportAttachments.jsp.
        return RUtil.toMap("exportAttachments", response.toResponseJson());
      }
    }.execute();
  }
  
  private void importChanges(RRequest rreq, String serviceName, final long layerId) throws IOException, ServletException {

    RUtil.logger().finest("In mobile layer importChanges");
    final MobileServiceClient msClient = new MobileServiceClient(serviceName);
    
    RView view = RView.newInstance(ClientAppUtil.clientFilePath("/mobileserver/importChanges.jsp"), "Import Changes LayerId: " + layerId + ")");
    OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    cfg.paramsErrorMessage("Unable to perform importChanges operation on layer " + layerId);
    cfg.executionErrorMessage("Error performing importChanges operation on layer " + layerId);

    new OperationTemplate(cfg) {
      protected AGSResponse doOperation(JSONObject params) {
        return msClient.handleRequest("layers/" + layerId, "importChanges", params, ClientAppUtil.createAGSInput(rreq));
      }
      protected Map<String, Object> requestAttributes(AGSResponse response) {
        // Stored under importChangesResponse for importChanges.jsp.
        return RUtil.toMap("importChangesResponse", response.toResponseJson());
      }
    }.execute();
  }
  
  private void importAttachments(RRequest rreq, String serviceName, final long layerId) throws IOException, ServletException {

    RUtil.logger().finest("In mobile layer importAttachments ");
    final MobileServiceClient msClient = new MobileServiceClient(serviceName);
    
    RView view = RView.newInstance(ClientAppUtil.clientFilePath("/mobileserver/importAttachments.jsp"), "Import Attachments LayerId: " + layerId + ")");
    OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    cfg.paramsErrorMessage("Unable to perform importAttachments operation on layer " + layerId);
    cfg.executionErrorMessage("Error performing importAttachments operation on layer " + layerId);

    new OperationTemplate(cfg) {
      protected AGSResponse doOperation(JSONObject params) {
        return msClient.handleRequest("layers/" + layerId, "importAttachments", params, ClientAppUtil.createAGSInput(rreq));
      }
      protected Map<String, Object> requestAttributes(AGSResponse response) {
        // The attribute key is "importAttachments Response", with a space, so any reader must use
        // exactly that name.
        return RUtil.toMap("importAttachments Response", response.toResponseJson());
      }
    }.execute();
  }

}
