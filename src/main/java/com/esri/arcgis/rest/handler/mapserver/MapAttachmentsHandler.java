/*
 * Lists the attachment infos of one feature in a map service layer, optionally within a job's
 * results. service parses the numeric layer and feature ids from the URL tokens, so a non-numeric
 * token throws NumberFormatException. attachments names the layer breadcrumb, then runs an
 * OperationTemplate. Its doOperation sends the built path to MapServiceClient, and its
 * requestAttributes passes the client and response JSON to msattachments.jsp for HTML, while JSON
 * gets the response directly.
 */
package com.esri.arcgis.rest.handler.mapserver;

import com.esri.arcgis.rest.framework.Breadcrumb;
import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.RView;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.ClientRequestParser;
import com.esri.arcgis.rest.handler.templates.OperationTemplate;
import com.esri.arcgis.rest.handler.util.ClientAppUtil;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.mapserver.MapServiceClient;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

public class MapAttachmentsHandler implements RHandler
{
    @Override
    public void service(RRequest rreq) throws IOException, ServletException
    {
        String serviceName = rreq.getNamedToken("serviceName");
        long layerId = Long.parseLong(rreq.getNamedToken("layerId"));
        long featureId = Long.parseLong(rreq.getNamedToken("featureId"));
        String jobId = rreq.getNamedToken("jobId");
        
        attachments(rreq, serviceName, layerId, featureId, jobId);
    }
    
    private void attachments(RRequest rreq, final String serviceName, final long layerId, final long featureId, final String jobId) throws IOException, ServletException
    {
        RUtil.logger().finest("In attachments");
        
        final MapServiceClient msclient = new MapServiceClient(serviceName);
        
        // The layer name is looked up from the service only for HTML outside a job. Other formats
        // and job results use the numeric id as the breadcrumb text.
        String layerName = jobId == null && rreq.isFormatIn(RFormat.HTML) ? msclient.getLayerName(layerId) : Long.toString(layerId);
        // The parser must have stored this breadcrumb, otherwise setName fails with a
        // NullPointerException.
        Breadcrumb layerBreadcrumb = (Breadcrumb)rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
        layerBreadcrumb.setName(layerName);
        
        // The default JSON URL gives the HTML page a link to the same resource in JSON.
        RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/mapserver/msattachments.jsp"), 
                                                  "Attachment Infos (Feature ID: "+ featureId + ")");
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.executionErrorMessage("Feature (ID: "+featureId+") not found");
        // The list is returned even when the URL carries no query string.
        cfg.emptyQueryStringAllowed(true);
        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                // For example, layer 3 and feature 7 give "layers/3/features/7/attachments", or
                // "jobs/j1/layers/3/features/7/attachments" when jobId is "j1".
                return msclient.handleRequest((jobId == null ? "" : "jobs/" + jobId + "/") +
                                                         "layers/"+layerId+"/features/"+featureId+"/attachments", "", params, ClientAppUtil.createAGSInput(rreq));
            }
            @Override
            protected Map<String,Object> requestAttributes(AGSResponse response) {
                // The JSP reads the client under "mapServiceClient" and the list under
                // "attachmentInfosResponse".
                return RUtil.toMap("mapServiceClient", msclient, 
                                   "attachmentInfosResponse",response.toResponseJson());
            }
        }.execute();
    }
}
