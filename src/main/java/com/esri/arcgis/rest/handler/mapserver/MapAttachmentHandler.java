/*
 * Returns a single attachment of a feature in a map service layer, optionally one from a job's
 * results. service parses the layer, feature and attachment ids from the URL tokens; a non-numeric
 * token throws NumberFormatException before any service call. attachment builds the resource path,
 * fetches it through MapServiceClient inside an OperationTemplate, and lets ClientAppUtil write
 * the attachment instead of rendering a view.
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

public class MapAttachmentHandler implements RHandler
{
    @Override
    public void service(RRequest rreq) throws IOException, ServletException
    {
        String serviceName = rreq.getNamedToken("serviceName");
        long layerId = Long.parseLong(rreq.getNamedToken("layerId"));
        long featureId = Long.parseLong(rreq.getNamedToken("featureId"));
        long attachmentId = Long.parseLong(rreq.getNamedToken("attachmentId"));
        String jobId = rreq.getNamedToken("jobId");
        
        attachment(rreq, serviceName, layerId, featureId, attachmentId, jobId);
    }    
    
    private void attachment(RRequest rreq, final String serviceName, final long layerId, final long featureId, final long attachmentId,  final String jobId) throws IOException, ServletException
    {
        RUtil.logger().finest("In attachment");
        
        final MapServiceClient msclient = new MapServiceClient(serviceName);
        // No view is given because handleResponse below writes the response itself.
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, null);
        cfg.executionErrorMessage("Attachment (ID: "+attachmentId+") not found");
        // The attachment is fetched even when the URL carries no query string.
        cfg.emptyQueryStringAllowed(true);
        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                // For example, jobId "j1", layer 0, feature 5 and attachment 2 give
                // "jobs/j1/layers/0/features/5/attachments/2", and without a job the path starts
                // at "layers/".
                return msclient.handleRequest((jobId == null ? "" : "jobs/" + jobId + "/") +
                                                         "layers/"+layerId+"/features/"+featureId+"/attachments/"+attachmentId, "", params, ClientAppUtil.createAGSInput(rreq));
            }
            @Override
            protected Map<String,Object> requestAttributes(AGSResponse response) {
                // No request attributes are needed since no JSP is rendered.
                return null;
            }
            @Override
            protected void handleResponse(AGSResponse response) throws ServletException, IOException {
                ClientAppUtil.attachmentResponse(rreq, response);
            }
        }.execute();
    }
}
