package com.esri.client.app.mapserver;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.AGSResponse;
import com.esri.client.app.templates.OperationTemplate;
import com.esri.client.app.templates.StaticResourceTemplate;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.app.util.ClientUrlUtil;
import com.esri.client.mapserver.MapServiceClient;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;

/**
 * Handles client side list legend resource requests.
 * 
 */
public class LegendHandler implements RHandler {

  /**
   * Services a specific map service legend request.
   * @param rreq a wrapper for the client request
   * @throws IOException if an input or output error occurs
   * @throws ServletException if an exception occurs
   */
  @Override
  public void service(final RRequest rreq) throws IOException, ServletException {
    final String serviceName = rreq.getNamedToken("serviceName");
    // The job id comes from the named token "jodId" and is null when the path has no job segment.
    final String jobId = rreq.getNamedToken("jodId");
    final String dynamicLayers = rreq.param("dynamicLayers");
    
    // A job id wins over dynamicLayers, and dynamicLayers wins over the plain service legend.
    if(jobId != null){
      legend(rreq, serviceName, jobId);
    }
    else if (dynamicLayers != null) {
      dynamicLayerslegend(rreq, serviceName, dynamicLayers);
    }
    else {
      legend(rreq, serviceName);
    }
  }

  /**
   * Handles a specific map service job result legend sub-resource request.
   * @param rreq a wrapper for the client request
   * @param serviceName the map service name
   * @param jobId the job id
   * @throws IOException if an input or output error occurs
   * @throws ServletException if an exception occurs
   */
  private void legend(final RRequest rreq, final String serviceName, final String jobId)
    throws IOException, ServletException {
    RUtil.logger().finest("In mapserver");
    
    final RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/mapserver/legend.jsp"),
      "Legend (" + serviceName + ")");
    final MapServiceClient client = new MapServiceClient(serviceName);
    final OperationTemplate.Config cfg = new OperationTemplate.Config(rreq,view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    // The job legend needs no query parameters, so an empty query string is accepted.
    cfg.emptyQueryStringAllowed(true);
    cfg.executionErrorMessage("Error getting job result legend resource");
    
    new OperationTemplate(cfg){
      @Override
      protected AGSResponse doOperation(final JSONObject params) {
        // The legend is requested under the job's path: "jobs/" + jobId + "/legend".
        return client.handleRequest("jobs/" + jobId + "/legend", "", params,ClientAppUtil.createAGSInput(rreq, null, false));
      }
      @Override
      protected Map<String, Object> requestAttributes(final AGSResponse response) {
        return RUtil.toMap("mapServiceClient", client, "legend", response.toResponseJson());
      }
    }.execute();
  }
  
  /**
   * Handles a map service legend request for the given dynamic layers.
   * @param rreq a wrapper for the client request
   * @param serviceName the map service name
   * @param dynamicLayers the dynamic layers parameter
   * @throws IOException if an input or output error occurs
   * @throws ServletException if an exception occurs
   */
  private void dynamicLayerslegend(final RRequest rreq, final String serviceName, final String dynamicLayers) 
    throws IOException, ServletException {
    RUtil.logger().finest("In mapserver dynamic layers legend");
    
    final RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/mapserver/dynamicLegend.jsp"),
    "Legend (" + serviceName + ")");
    // The dynamic legend URL is expected to carry a query string already, so the format is joined
    // with &.
    view.setJsonUrl(ClientUrlUtil.dynamicLegend(rreq) + "&f=pjson");
    
    // HTML with an empty "[]" layer list shows the page without calling the service. The null test
    // is only a guard, since service() calls this only with a non-null value.
    if (rreq.isFormatIn(RFormat.HTML) && ((dynamicLayers == null) || dynamicLayers.equals("[]"))) {
      rreq.forward(view);
      return;
    }
    
    final MapServiceClient client = new MapServiceClient(serviceName);
    
    final OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    cfg.executionErrorMessage("Error getting dynamic layers legend resource");
    cfg.gatherParams(true);
    
    new OperationTemplate(cfg) {
      @Override
      protected AGSResponse doOperation(final JSONObject params) {
        // The path is "/legend" with a leading slash, unlike the job path.
        return client.handleRequest("/legend", "", params, ClientAppUtil.createAGSInput(rreq, null, false));
      }

      @Override
      protected Map<String,Object> requestAttributes(final AGSResponse response) {
        return RUtil.toMap("mapServiceClient", client, "dynamicLegend", response.toResponseJson());
      }
    }.execute();
    
  }

  /**
   * Handles a specific map service legend sub-resource request.
   * @param rreq a wrapper for the client request
   * @param serviceName the map service name
   * @throws IOException if an input or output error occurs
   * @throws ServletException if an exception occurs
   */
  private void legend(final RRequest rreq, final String serviceName) throws IOException, ServletException {
    RUtil.logger().finest("In legend");
    
    // The plain legend is served as a static resource with no parameters to gather.
    final RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/mapserver/legend.jsp"),
      "Legend (" + serviceName + ")");
    
    final MapServiceClient msclient = new MapServiceClient(serviceName);
    final StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    // The service ETag is used as the legend's ETag, so the legend is treated as unchanged while
    // the service's ETag stays the same.
    cfg.etag(msclient.getServiceETag());
    
    new StaticResourceTemplate(cfg) {
      @Override
      protected Map<String,Object> requestAttributes(final JSONObject resource) {
        return RUtil.toMap("mapServiceClient", msclient, "legend", resource);
      }
      
      @Override
      protected JSONObject doResource() {
        return msclient.legendResource();
      }
    }.execute();
  }
}
