/*
 * Handles requests addressed to one layer of a mobile service. service reads serviceName and a
 * numeric layerId from the URL tokens, sends the four import and export operations to methods
 * built on OperationTemplate, and describes the layer itself through StaticResourceTemplate for
 * anything else. Every method builds its own MobileServiceClient, a JSP view and a config that
 * allows HTML and JSON. The anonymous template subclasses supply the service call and the
 * attribute map the matching JSP reads. Each operation calls handleRequest with the path
 * "layers/<layerId>" and the operation's own name.
 */
package com.esri.client.app.mobileserver;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.AGSResponse;
import com.esri.client.app.ClientRequestParser;
import com.esri.client.app.templates.OperationTemplate;
import com.esri.client.app.templates.StaticResourceTemplate;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.mobileserver.MobileServiceClient;
import com.esri.rf.Breadcrumb;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;

public class MobileLayerHandler implements RHandler {
    
    @Override
    public void service( RRequest rreq ) throws IOException, ServletException {
        String serviceName = rreq.getNamedToken("serviceName");
        // The token must parse as a long: "5" gives 5, while "abc" throws NumberFormatException
        // before any operation is chosen.
        long layerId = Long.parseLong(rreq.getNamedToken("layerId"));
        // Operation names are tested in this order; an absent or unmatched operation falls through
        // to the layer description.
        if (rreq.isOperation("exportChanges")) {
            exportChanges(rreq, serviceName, layerId);
        } else if (rreq.isOperation("exportAttachments")) {
            exportAttachments(rreq, serviceName, layerId);
        } else if (rreq.isOperation("importChanges")) {
            importChanges(rreq, serviceName, layerId);
        } else if (rreq.isOperation("importAttachments")) {
            importAttachments(rreq, serviceName, layerId);
        } else {
            layer( rreq, serviceName, layerId );
        }
    }
    private void layer( RRequest rreq, String serviceName, long layerId ) throws IOException, ServletException {
        RUtil.logger().finest("In layer");
        final MobileServiceClient client = new MobileServiceClient(serviceName);
        // Only HTML output looks up the layer name from the service; other formats use the id as
        // text, e.g. 3 becomes "3".
        String layerName = (rreq.isFormatIn(RFormat.HTML) ? client.getLayerName(layerId) : Long.toString(layerId));
        // Needs a Breadcrumb already stored under LAYER_BREADCRUMB; if none is there, setName
        // throws NullPointerException.
        Breadcrumb layerBreadcrumb = (Breadcrumb)rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
        layerBreadcrumb.setName(layerName); // Update layer name in breadcrumb
        // Page title, e.g. "Mobile Layer: Roads (ID: 3)" for layer 3 named Roads.
        RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/mobileserver/mobilelayer.jsp"), "Mobile Layer: "+layerName+" (ID: "+layerId+")");
        StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.etag(client.getServiceETag());
        new StaticResourceTemplate(cfg) {
            @Override
            protected Map<String,Object> requestAttributes(JSONObject response) {
                // response is the JSON from doResource, exposed to mobilelayer.jsp as layerInfo
                // alongside the client.
                return RUtil.toMap("mobileServiceClient", client, "layerInfo", response);
            }
            
            @Override
            protected JSONObject doResource() {
            	return client.getLayer(layerId);
            }
        }.execute();
    }
    
       /**
        * OperationTemplate parses the request parameters and passes them to doOperation; the two
        * messages are its texts for parameter and execution failures.
        */
       private void exportChanges( RRequest rreq, String serviceName, final long layerId ) throws IOException, ServletException {
    	RUtil.logger().finest("In mobile server exportChanges");
        final MobileServiceClient msClient = new MobileServiceClient(serviceName);
        RView view = RView.newInstance(ClientAppUtil.clientFilePath("/mobileserver/exportChanges.jsp"), "Export Changes LayerId: "+layerId+")");
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.paramsErrorMessage("Unable to perform exportChanges operation on layer "+layerId);
        cfg.executionErrorMessage("Error performing exportChanges operation on layer "+layerId);
        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation( JSONObject params ) {
                // For layer 3 this calls path "layers/3" with operation "exportChanges"; the AGS
                // input is built from rreq at call time.
                return msClient.handleRequest("layers/"+layerId, "exportChanges", params, ClientAppUtil.createAGSInput( rreq ));
            }
            @Override
            protected Map<String,Object> requestAttributes( AGSResponse response ) {
                // Key read by exportChanges.jsp; each operation uses its own key, so a rename here
                // must match the JSP.
                return RUtil.toMap("exportChangesResponse", response.toResponseJson());
            }
        }.execute();
    }
    
    /**
     * Same flow as exportChanges, with operation "exportAttachments" and its own JSP.
     */
    private void exportAttachments( RRequest rreq, String serviceName, final long layerId ) throws IOException, ServletException {
        RUtil.logger().finest("In mobile server exportAttachments");
        final MobileServiceClient msClient = new MobileServiceClient(serviceName);
        RView view = RView.newInstance(ClientAppUtil.clientFilePath("/mobileserver/exportAttachments.jsp"), "Export Attachments LayerId: "+layerId+")");
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.paramsErrorMessage("Unable to perform exportAttachments operation on layer "+layerId);
        cfg.executionErrorMessage("Error performing exportAttachments operation on layer "+layerId);
        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation( JSONObject params ) {
                return msClient.handleRequest("layers/"+layerId, "exportAttachments", params, ClientAppUtil.createAGSInput( rreq ));
            }
            @Override
            protected Map<String,Object> requestAttributes( AGSResponse response ) {
                // Unlike exportChanges, this key has no "Response" suffix.
                return RUtil.toMap("exportAttachments", response.toResponseJson());
            }
        }.execute();
    }
    
        /**
         * Same flow as exportChanges, with operation "importChanges" and its own JSP.
         */
        private void importChanges( RRequest rreq, String serviceName, final long layerId ) throws IOException, ServletException {
        RUtil.logger().finest("In mobile layer importChanges");
        final MobileServiceClient msClient = new MobileServiceClient(serviceName);
        RView view = RView.newInstance(ClientAppUtil.clientFilePath("/mobileserver/importChanges.jsp"), "Import Changes LayerId: "+layerId+")");
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.paramsErrorMessage("Unable to perform importChanges operation on layer "+layerId);
        cfg.executionErrorMessage("Error performing importChanges operation on layer "+layerId);
        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation( JSONObject params ) {
                return msClient.handleRequest("layers/"+layerId, "importChanges", params, ClientAppUtil.createAGSInput( rreq ));
            }
            @Override
            protected Map<String,Object> requestAttributes( AGSResponse response ) {
                return RUtil.toMap("importChangesResponse", response.toResponseJson());
            }
        }.execute();
    }
       
    /**
     * Same flow as exportChanges, with operation "importAttachments" and its own JSP.
     */
    private void importAttachments( RRequest rreq, String serviceName, final long layerId ) throws IOException, ServletException {
        RUtil.logger().finest("In mobile layer importAttachments ");
        final MobileServiceClient msClient = new MobileServiceClient(serviceName);
        RView view = RView.newInstance(ClientAppUtil.clientFilePath("/mobileserver/importAttachments.jsp"), "Import Attachments LayerId: "+layerId+")");
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.paramsErrorMessage("Unable to perform importAttachments operation on layer "+layerId);
        cfg.executionErrorMessage("Error performing importAttachments operation on layer "+layerId);
        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation( JSONObject params ) {
                return msClient.handleRequest("layers/"+layerId, "importAttachments", params, ClientAppUtil.createAGSInput( rreq ));
            }
            @Override
            protected Map<String,Object> requestAttributes( AGSResponse response ) {
                // The key contains a space, so the JSP must look it up by this exact string.
                return RUtil.toMap("importAttachments Response", response.toResponseJson());
            }
        }.execute();
    }
}
