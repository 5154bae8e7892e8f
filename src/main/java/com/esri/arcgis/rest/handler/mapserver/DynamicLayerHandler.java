/*
 * Serves a dynamic layer of a map service and its query, generateRenderer and queryAttachments
 * operations. service reads the service name and the "layer" request attribute, then dispatches on
 * the operation name. Each branch builds a MapServiceClient and an OperationTemplate. Its
 * doOperation passes the request parameters to the client under the "dynamicLayer" resource, and
 * its requestAttributes hands the client and response JSON to a JSP view. For HTML, the three
 * operations first show their JSP form without calling the service when the request has no
 * parameters or only "layer".
 */
package com.esri.arcgis.rest.handler.mapserver;

import com.esri.arcgis.rest.framework.Breadcrumb;
import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RLink;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.RView;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.ClientRequestParser;
import com.esri.arcgis.rest.handler.templates.OperationTemplate;
import com.esri.arcgis.rest.handler.util.ClientAppUtil;
import com.esri.arcgis.rest.handler.util.ClientUrlUtil;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.mapserver.MapServiceClient;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

public class DynamicLayerHandler implements RHandler 
{

    @Override
    public void service(RRequest rreq) throws IOException, ServletException
    {
        String serviceName = rreq.getNamedToken("serviceName");       
        // The layer description is a request attribute, not a parameter, and may be null; layer()
        // treats null as a request for the form.
        JSONObject layerDesc = (JSONObject)rreq.get("layer");
        // Any other operation name, including none at all, falls through to the description of the
        // layer itself.
        if (rreq.isOperation("query"))
            query(rreq, serviceName, layerDesc);
        else if (rreq.isOperation("generateRenderer"))
            generateRenderer(rreq, serviceName, layerDesc);
        else if (rreq.isOperation("queryAttachments"))
            queryAttachments(rreq, serviceName, layerDesc);
        else
            layer(rreq, serviceName, layerDesc);
    }
    
    /**
     * Shows the renderer form or runs generateRenderer on the dynamic layer, answering in HTML or
     * JSON.
     */
    private void generateRenderer(final RRequest rreq, final String serviceName, JSONObject layerDesc) throws IOException, ServletException {
        
        RUtil.logger().finest("In generateRenderer");
        
        final RView view = RView.newInstance(ClientAppUtil.clientFilePath("/mapserver/dynamicLayerGenerateRenderer.jsp"),
                                             "Generate Renderer");
        // The form shortcut applies only to HTML, so a JSON request with no parameters still
        // reaches the service. For example, "?layer=..." alone gives numParams 1 with layer
        // present and forwards to the form, while "?layer=...&f=html" gives 2 and runs the
        // operation.
        if (rreq.isFormatIn(RFormat.HTML)) {
             Map<?,?> params = rreq.getRequest().getParameterMap();
             int numParams = (params == null) ? 0 : params.size();
             if (numParams == 0 || (numParams == 1 && rreq.param("layer", null) != null)) {
                 rreq.forward(view);
                 return;
           }
        }
        
        // The client is created only after the form check, so form-only requests never contact the
        // service.
        final MapServiceClient msclient = new MapServiceClient(serviceName);
        
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.paramsErrorMessage("Unable to perform generate renderer operation");
        cfg.executionErrorMessage("Error performing generate renderer operation");
        
        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                return msclient.handleRequest("dynamicLayer","generateRenderer", params, ClientAppUtil.createAGSInput(rreq));
            }
            @Override
            protected Map<String,Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap("mapServiceClient", msclient,
                                   "generateRendererResponse", response.toResponseJson());
            }
            
            @Override
            protected void handleResponse(AGSResponse response) throws ServletException, IOException {
                // Cache headers are set before the default handling writes the response, because
                // servlet headers cannot change once the response is committed.
                ClientAppUtil.setCacheControlHeaders(msclient, rreq);
                super.handleResponse(response);
            }
        
        }.execute(); 
    }
    
    /**
     * Runs the query operation on the dynamic layer, using the same form shortcut and template
     * flow as generateRenderer.
     */
    private void query(final RRequest rreq, final String serviceName, JSONObject layerDesc) throws IOException, ServletException {
        
        RUtil.logger().finest("In query, dynamic layer");
        
        final RView view = RView.newInstance(ClientAppUtil.clientFilePath("/mapserver/dynamicLayerQuery.jsp"),
                                             "Query Dynamic Layer");
        if (rreq.isFormatIn(RFormat.HTML)) {
             Map<?,?> params = rreq.getRequest().getParameterMap();
             int numParams = (params == null) ? 0 : params.size();
             if (numParams == 0 || (numParams == 1 && rreq.param("layer", null) != null)) {
                 rreq.forward(view);
                 return;
           }
        }
        
        final MapServiceClient msclient = new MapServiceClient(serviceName);
        
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        // Query accepts more output formats than the other operations, including binary PBF and
        // KMZ.
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON, RFormat.PBF, RFormat.KMZ, RFormat.GEOJSON, RFormat.PGEOJSON);
        cfg.paramsErrorMessage("Unable to perform query operation");
        cfg.executionErrorMessage("Error performing query operation");
        // When KMZ is requested, the download is named query.kmz.
        cfg.kmzFileName("query.kmz");
        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                return msclient.handleRequest("dynamicLayer","query", params, ClientAppUtil.createAGSInput(rreq));
            }
            @Override
            protected Map<String,Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap("mapServiceClient", msclient,
                                   "queryResponse", response.toResponseJson());
            }
            
            @Override
            protected void handleResponse(AGSResponse response) throws ServletException, IOException {
                ClientAppUtil.setCacheControlHeaders(msclient, rreq);
                super.handleResponse(response);
            }
        
        }.execute(); 
        
    }
    
    /**
     * Describes the dynamic layer given by the "layer" attribute and renders it with
     * dynamicLayer.jsp, falling back to the specification form.
     */
    private void layer(RRequest rreq, final String serviceName, JSONObject layer) throws IOException, ServletException {
        RUtil.logger().finest("In layer");  
        RView formView = RView.newInstance(ClientAppUtil.clientFilePath("/mapserver/dynamicLayerForm.jsp"),
                                           "Specify Dynamic Layer");
            
        // Without a layer description, HTML clients get the form to enter one, and other formats
        // get the invalid-URL error from throwInvalidUrlHE.
        if (layer == null) {
            if (rreq.isFormatIn(RFormat.HTML)) {
                rreq.forward(formView);
                return;
            }
            rreq.throwInvalidUrlHE(true);  
        }
        
      final MapServiceClient msclient = new MapServiceClient(serviceName);    
      
      final RView view = RView.newInstance(ClientAppUtil.clientFilePath("/mapserver/dynamicLayer.jsp"), 
                                         "Dynamic Layer");
      // The JSON link reuses the current URL with its layer parameter and appends f=pjson, so the
      // layer parameter must already be in the query string for the "&" to join correctly.
      view.setJsonUrl(ClientUrlUtil.dynamicLayerWithLayerParameter(rreq) + "&f=pjson");
      view.addLink(new RLink("Specify Another Dynamic Layer", ClientUrlUtil.dynamicLayer(rreq)));
        
      OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
      cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
      cfg.executionErrorMessage("Dynamic Layer not found");
      // When the operation fails, the form view is shown instead of the layer view so the user can
      // enter another layer.
      cfg.exceptionView(formView);
        
      new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                // An empty operation name asks the client for the dynamic layer resource itself
                // rather than an operation on it.
                return msclient.handleRequest("dynamicLayer", "", params, ClientAppUtil.createAGSInput(rreq));
            }
            @Override
            protected Map<String,Object> requestAttributes(AGSResponse response) {
                JSONObject dynamicLayer = response.toResponseJson();
                
                // Only a response with a "name" renames the page. For example, name "Cities" turns
                // the breadcrumb "X" into "Cities (X)" and the title into "Dynamic Layer
                // (Cities)". The breadcrumb attribute must be present or the call fails with a
                // NullPointerException.
                String layerName = dynamicLayer.optString("name", null);
                if (layerName != null) {
                    Breadcrumb dynamicLayerBreadcrumb = (Breadcrumb) rreq.get(ClientRequestParser.DYNAMIC_LAYER_BREADCRUMB);
                    dynamicLayerBreadcrumb.setName(layerName + " (" + dynamicLayerBreadcrumb.getName() + ")");
                    
                    view.setTitle("Dynamic Layer ("+layerName+")");
                }
                
                return RUtil.toMap("mapServiceClient", msclient,
                                   "dynamicLayer", dynamicLayer);
            }
        }.execute();    
    }
    
    /**
     * Runs queryAttachments on the dynamic layer and renders it with the shared
     * queryAttachments.jsp include.
     */
    private void queryAttachments(final RRequest rreq, final String serviceName, JSONObject layerDesc) throws IOException, ServletException {

        // Unlike the other operations, the client is built before the form check, so form-only
        // requests construct it too.
        final MapServiceClient msClient = new MapServiceClient(serviceName);
        RView view = RView.newInstance(ClientAppUtil.clientFilePath("/includes/queryAttachments.jsp"), 
                                       "QueryAttachments");

        if (rreq.isFormatIn(RFormat.HTML)) {
             Map<?,?> params = rreq.getRequest().getParameterMap();
             int numParams = (params == null) ? 0 : params.size();
             if (numParams == 0 || (numParams == 1 && rreq.param("layer", null) != null)) {
                 rreq.forward(view);
                 return;
           }
        }
        
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.paramsErrorMessage("Unable to perform queryAttachments operation");
        cfg.executionErrorMessage("Error performing queryAttachments operation");
        
        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                return msClient.handleRequest("dynamicLayer", "queryAttachments", params,ClientAppUtil.createAGSInput(rreq));
            }
            
            @Override
            protected Map<String,Object> requestAttributes(AGSResponse response) {
                JSONObject dynamicLayer = response.toResponseJson();
                // The view receives the client under "serviceClient" and the same response JSON
                // under both "dynamicLayer" and "response".
                return RUtil.toMap("serviceClient", msClient, "dynamicLayer", dynamicLayer,
                                   "response", response.toResponseJson());
            
            }
        }.execute();
        
    }
}
