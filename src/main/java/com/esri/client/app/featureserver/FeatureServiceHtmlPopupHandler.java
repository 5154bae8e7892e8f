/*
 * Serves the HTML popup of one feature in a feature service layer. The service name, layer id and
 * feature id come from the request path. service parses the ids and passes them to htmlPopup,
 * which names the layer breadcrumb, sets up an OperationTemplate for HTML and JSON, and runs it.
 * Inside the template, doOperation either fetches the popup from the service or builds a stub
 * answer. handleHtmlResponse writes HTML-text popup content as the raw body when f=html, and
 * otherwise leaves rendering to the template.
 */
package com.esri.client.app.featureserver;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.AGSResponse;
import com.esri.client.app.ClientRequestParser;
import com.esri.client.app.templates.OperationTemplate;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.featureserver.FeatureServiceClient;
import com.esri.rf.Breadcrumb;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.ServletException;

/**
 * RHandler implementation for ArcGIS feature server HTML popup resource.
 */
public class FeatureServiceHtmlPopupHandler implements RHandler {

    @Override
    public void service(RRequest rreq) throws IOException, ServletException {
        String serviceName = rreq.getNamedToken("serviceName");
        // Long.parseLong throws NumberFormatException for a missing or non-numeric token, so such
        // a path never reaches htmlPopup.
        long layerId = Long.parseLong(rreq.getNamedToken("layerId"));
        long featureId = Long.parseLong(rreq.getNamedToken("featureId"));
        
        htmlPopup(rreq, serviceName, layerId, featureId);
    }
    
    private void htmlPopup(RRequest rreq, String serviceName, long layerId, long featureId) throws IOException, ServletException {
        RUtil.logger().finest("In htmlPopup");
        final FeatureServiceClient fsclient = new FeatureServiceClient(serviceName);
        // Only HTML output looks up the layer name from the service; other formats label the
        // breadcrumb with the bare id, so layer 3 becomes "3".
        String layerName = rreq.isFormatIn(RFormat.HTML) ? fsclient.getLayerName(layerId) : Long.toString(layerId);
        // The request must already hold a Breadcrumb under this key; without one, setName below
        // throws NullPointerException.
        Breadcrumb layerBreadcrumb = (Breadcrumb) rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
        layerBreadcrumb.setName(layerName);
        
        RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/featureserver/fshtmlPopup.jsp"), "HTML Popup (Feature ID: "+ featureId +")");
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.executionErrorMessage("HTML Popup (Feature ID: "+ featureId +") not found");
        cfg.emptyQueryStringAllowed(true);
        cfg.gatherParams(true);
        final long _layerId = layerId;
        final long _featureId = featureId;
        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {                
                String f = rreq.param("f");
                // An absent or empty f takes this branch. For an HTML-text layer the stub holds
                // only htmlPopupType, with no content, and the service call is skipped.
                if (RUtil.isEmptyString(f)) {
                    // if f param is empty and the layer uses HTML text popups, return a default html popup response
                    JSONObject layer = fsclient.getLayer(_layerId);
                    // (?i) makes the whole-string match case-insensitive, and the "" default sends
                    // a layer with no htmlPopupType on to the service call.
                    if (layer.optString("htmlPopupType", "").matches("(?i)esriServerHTMLPopupTypeAsHTMLText")) {
                        JSONObject json = new JSONObject();
                        json.put("htmlPopupType", "esriServerHTMLPopupTypeAsHTMLText");
                        return AGSResponse.newInstance(json.toString().getBytes(), null);
                    }
                }                
                // For layer 2 and feature 15 the path is layers/2/features/15/htmlPopup, sent with
                // an empty operation name and the gathered params.
                return fsclient.handleRequest("layers/"+ _layerId +"/features/"+ _featureId +"/htmlPopup", "", params, ClientAppUtil.createAGSInput(rreq));
            }
            
            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap(
                        "featureServiceClient", fsclient,
                        "htmlPopupResponse", response.toResponseJson());
            }

            @Override
            protected void handleHtmlResponse(AGSResponse response) throws ServletException, IOException {
                String f = rreq.param("f");
                // Only f=html, in any letter case, with an HTML-text popup type bypasses the
                // template. The content string is written as UTF-8 text/html and the method
                // returns, so the JSP view is not rendered. A missing content gives an empty body.
                if (f != null && f.matches("(?i)html")) {
                    JSONObject json = response.toResponseJson();
                    if (json.optString("htmlPopupType", "").matches("(?i)esriServerHTMLPopupTypeAsHTMLText")) {
                        String htmlContent = json.optString("content", "");
                        rreq.writeByteArrayResponse(htmlContent.getBytes(StandardCharsets.UTF_8), RUtil.toMap("Content-Type", "text/html;charset=utf-8"));
                        return;
                    }
                }
                super.handleHtmlResponse(response);
            }            
        }.execute();
    }    
    
}
