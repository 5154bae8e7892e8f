/*
 * Routes a map service legend request to one of three paths: a job result legend, a legend for
 * caller-supplied dynamic layers, or the service's own legend. Each path builds an RView from a
 * client JSP page titled with the service name. It then creates a MapServiceClient for that
 * service and runs an anonymous template subclass. The subclass fetches the legend JSON and hands
 * the client and the legend to the view as request attributes. The job and dynamic paths use
 * OperationTemplate to call the service. The service path uses StaticResourceTemplate, which can
 * serve a cached legend instead.
 */
package com.esri.arcgis.rest.handler.mapserver;

import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.RView;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.templates.OperationTemplate;
import com.esri.arcgis.rest.handler.templates.StaticResourceTemplate;
import com.esri.arcgis.rest.handler.util.ClientAppUtil;
import com.esri.arcgis.rest.handler.util.ClientUrlUtil;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.mapserver.MapServiceClient;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

/**
 * Serves a legend for a job result, a set of dynamic layers, or the service itself.
 */
public class LegendHandler implements RHandler
{
    @Override
    public void service(RRequest rreq) throws IOException, ServletException 
    {
        // serviceName and jobId come from named tokens of the matched URL, while dynamicLayers is
        // a request parameter, so any non-null value of it selects the dynamic path.
        String serviceName = rreq.getNamedToken("serviceName");
        String jobId = rreq.getNamedToken("jobId");
        String dynamicLayers = rreq.param("dynamicLayers");
        
        // A job id takes precedence over dynamicLayers. With neither, the service legend is
        // returned.
        if (jobId != null)
            legend(rreq, serviceName, jobId);
      else if (dynamicLayers != null)
          dynamicLayerslegend(rreq, serviceName, dynamicLayers);
        else 
            legend(rreq, serviceName);
    }
    
    private void legend(RRequest rreq, final String serviceName, final String jobId) throws IOException, ServletException
    {
        RUtil.logger().finest("In mapserver");
        
        // The job path shares legend.jsp with the service path, and both store their JSON under
        // the same "legend" attribute, so one page renders either.
        RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/mapserver/legend.jsp"), 
                                                         "Legend (" + serviceName +")");
        
        final MapServiceClient client = new MapServiceClient(serviceName);
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        // Only the job path allows an empty query string, so its legend can be requested with no
        // parameters at all.
        cfg.emptyQueryStringAllowed(true);
        cfg.executionErrorMessage("Error getting job result legend resource");
        
        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
             // The job id is placed in the service path as is; for example, job id "j1" gives
             // "jobs/j1/legend".
             return client.handleRequest("jobs/" + jobId + "/legend", "", params, ClientAppUtil.createAGSInput(rreq, null, false));
            }
            @Override
            protected Map<String,Object> requestAttributes(AGSResponse response) {
                // The response here is the one returned by doOperation, turned into JSON for the
                // page.
                return RUtil.toMap("mapServiceClient", client, "legend", response.toResponseJson());
            }
        }.execute();
        
    }
    
    private void dynamicLayerslegend(RRequest rreq, final String serviceName, final String dynamicLayers) throws IOException, ServletException
    {
        RUtil.logger().finest("In mapserver dynamic layers legend");
        
        RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/mapserver/dynamicLegend.jsp"), 
                                                         "Legend (" + serviceName +")");
        // The JSON link appends "&f=pjson", so the dynamic legend URL must already carry a query
        // string.
        view.setJsonUrl(ClientUrlUtil.dynamicLegend(rreq)+"&f=pjson");
        
        // This early exit applies only to HTML; a JSON request with "[]" still goes on to call the
        // service.
        if (rreq.isFormatIn(RFormat.HTML)) {  
            // In HTML, an empty "[]" layer list shows the page without calling the service.
            if (dynamicLayers == null || dynamicLayers.equals("[]")) {
                // Forwarding here renders the page with no legend attributes and without creating
                // a MapServiceClient.
                rreq.forward(view);
                        return;
            }
        }
        
        final MapServiceClient client = new MapServiceClient(serviceName);
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.executionErrorMessage("Error getting dynamic layers legend resource");
        // Only this path turns on gatherParams, and the params passed to doOperation are handed
        // unchanged to the service.
        cfg.gatherParams(true);
        
        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
             // The same "/legend" path as the service legend is used, so the layer list can reach
             // the service only through params, not through the path.
             return client.handleRequest("/legend", "", params, ClientAppUtil.createAGSInput(rreq, null, false));
            }
            @Override
            protected Map<String,Object> requestAttributes(AGSResponse response) {
                // The "dynamicLegend" key pairs with dynamicLegend.jsp, separate from the "legend"
                // key the other two paths use.
                return RUtil.toMap("mapServiceClient", client, "dynamicLegend", response.toResponseJson());
            }
        }.execute();
        
    }    
        
    private void legend(RRequest rreq, String serviceName) throws IOException, ServletException 
    {
        RUtil.logger().finest("In legend");
         
        RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/mapserver/legend.jsp"), 
                                                  "Legend (" + serviceName +")");
         
        final MapServiceClient msclient = new MapServiceClient(serviceName);
        // No execution error message is set here, unlike the two OperationTemplate paths.
        StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        // An ETag is attached only when security is enabled, the format is not HTML and caching is
        // on.
        if (rreq.isSecurityEnabled() && rreq.getFormat() != RFormat.HTML && !msclient.isCachingDisabled())
            cfg.etag(msclient.getServiceETag());
         
        new StaticResourceTemplate(cfg) {
          @Override
            protected Map<String,Object> requestAttributes(JSONObject response) {
              return RUtil.toMap("mapServiceClient", msclient,
                               "legend", response);
            }
          @Override
            protected JSONObject doResource() {
              // These params only decide the branch; for example, size=400,400 with caching on
              // still forces a direct service call.
              JSONObject params = rreq.paramsToJson();
              
              // The cached legend is used only when caching is on and neither size nor dpi is
              // given. Otherwise the service is asked directly.
              if (msclient.isCachingDisabled() || params.has("size") || params.has("dpi") ) {             
                AGSResponse agsResponse = null;
                 agsResponse = msclient.handleRequest("/legend", "", rreq.paramsToJson(), ClientAppUtil.createAGSInput(rreq));                 
                 // A null response falls through to the cached legend resource.
                 if (agsResponse != null) {
                     return agsResponse.toResponseJson();
                   }
               }
            // This is reached when caching is on and neither size nor dpi is given, or when the
            // direct call returned null.
            return msclient.legendResource();
         }
      }.execute();
   }  
}
