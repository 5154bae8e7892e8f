/*
 * Serves one layer of a globe service. The service name and numeric layer id come from named URL
 * tokens, and the layer's breadcrumb is renamed. StaticResourceTemplate then fetches the layer
 * JSON through GlobeServiceClient and passes it to globelayer.jsp as layerInfo, offering only HTML
 * and JSON.
 */
package com.esri.client.app.globeserver;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.app.ClientRequestParser;
import com.esri.client.app.templates.StaticResourceTemplate;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.globeserver.GlobeServiceClient;
import com.esri.rf.Breadcrumb;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;

public class GlobeLayerHandler implements RHandler {
  
  public void service(RRequest rreq) throws IOException, ServletException {
    String serviceName = rreq.getNamedToken("serviceName");
    // Long.parseLong throws NumberFormatException for a missing or non-numeric layerId token, so
    // such a URL never reaches globeLayer.
    long layerId = Long.parseLong(rreq.getNamedToken("layerId"));
    globeLayer(rreq, serviceName, layerId);
  }
  
  private void globeLayer(final RRequest rreq, final String serviceName, final long layerId) throws IOException, ServletException {
    RUtil.logger().finest("In globelayer");
    RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/globeserver/globelayer.jsp"), serviceName + " (GlobeServer)");
    final GlobeServiceClient gsclient = new GlobeServiceClient(serviceName);
    
    // Only HTML output makes a service call to look up the layer name; other formats label the
    // breadcrumb with the id as text, e.g. 7 becomes "7".
    String layerName = rreq.isFormatIn(RFormat.HTML) ? gsclient.getLayerName(layerId) : Long.toString(layerId);
    // The breadcrumb must already be stored in the request under LAYER_BREADCRUMB; this handler
    // only renames it.
    Breadcrumb layerBreadcrumb = (Breadcrumb)rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
    layerBreadcrumb.setName(layerName);
    
    StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    // The ETag comes from the whole service, not from this layer.
    cfg.etag(gsclient.getServiceETag());
    
    new StaticResourceTemplate(cfg){
      
      protected Map<String, Object> requestAttributes(JSONObject response){
        return RUtil.toMap(
            "layerInfo", response);        
      }
      
      protected JSONObject doResource(){
        return gsclient.getLayer(layerId);
      }
      
    }.execute();
    
  }
  
}
