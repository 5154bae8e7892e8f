/*
 * Serves the root resource of a globe service as HTML or JSON, and the same service as a
 * downloadable layer (.lyr) or NMF file. StaticResourceTemplate drives the request: doResource
 * supplies the service JSON, requestAttributes exposes it and the client to globeserver.jsp, and
 * handleOtherResponse writes the two download formats. One GlobeServiceClient is created per
 * request and shared by all three callbacks; it also supplies the service ETag.
 */
package com.esri.client.app.globeserver;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.AGSResponse;
import com.esri.client.app.templates.StaticResourceTemplate;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.app.util.ClientUrlUtil;
import com.esri.client.globeserver.GlobeServiceClient;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RLink;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;

public class GlobeServerHandler implements RHandler {

  public void service(RRequest rreq) throws IOException, ServletException {
    String serviceName = rreq.getNamedToken("serviceName");
    globeServer(rreq, serviceName);
  }

  /**
   * Serves the globe service resource, or the service as a layer or NMF file download.
   */
  public void globeServer(final RRequest rreq, final String serviceName) throws IOException, ServletException {
    RUtil.logger().finest("In globeserver");
    RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/globeserver/globeserver.jsp"), serviceName + " (GlobeServer)");
    // The view gets a SOAP link whose target is the service's SOAP URL with ?wsdl appended.
    view.addLink(new RLink("SOAP",ClientUrlUtil.soapService(rreq) + "?wsdl"));
    final GlobeServiceClient gsclient = new GlobeServiceClient(serviceName);
    StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
    // LAYER and NMF are listed alongside the page formats; handleOtherResponse is the code in this
    // class that writes them.
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON, RFormat.LAYER, RFormat.NMF);
    cfg.etag(gsclient.getServiceETag());
    
    new StaticResourceTemplate(cfg){
      
      protected Map<String, Object> requestAttributes(JSONObject response){
        return RUtil.toMap(
            "globeServiceClient", gsclient,
            "serviceInfo", response
            );
      }
      
      protected JSONObject doResource (){
        return gsclient.globeServiceResource();
      }
      
      protected void handleOtherResponse(JSONObject response) throws ServletException, IOException {
        AGSResponse agsResponse = null;
        String fname = null;
        // Parameters for the download request: v is forwarded only when it is non-empty, and
        // secure is always set, to the string "true" when a user is present in the request and
        // "false" otherwise.
        JSONObject json = new JSONObject();
        if (!RUtil.isEmptyString(rreq.param("v")))
          json.put("v", rreq.param("v"));
        if (ClientAppUtil.isUserPresentInRequest(rreq))
          json.put("secure", "true");
        else
          json.put("secure", "false");
        // Formats other than LAYER and NMF have no case here, so this method writes nothing for
        // them.
        switch(rreq.getFormat()){
          case LAYER:
            agsResponse = gsclient.handleRequest("", "", json, ClientAppUtil.createAGSInput(rreq));
            // Slashes and spaces in the service name become underscores in the file name, e.g.
            // "Folder/My Globe" gives "Folder_My_Globe.lyr".
            fname = serviceName.replace('/', '_').replace(' ', '_');
            rreq.writeByteArrayResponse(agsResponse.getResponse(),
                RUtil.toMap("Content-Type", "application/octet-stream", 
                    "Content-Disposition", "attachment; filename=\""+fname+".lyr\""));    
            break;  
          case NMF:
            // This is the same request with an empty path as in the LAYER case; the two cases
            // differ only in the .nmf extension of the attachment name.
            agsResponse = gsclient.handleRequest("", "", json, ClientAppUtil.createAGSInput(rreq));
            fname = serviceName.replace('/', '_').replace(' ', '_');
            rreq.writeByteArrayResponse(agsResponse.getResponse(),
                RUtil.toMap("Content-Type", "application/octet-stream", 
                    "Content-Disposition", "attachment; filename=\""+fname+".nmf\""));      
            break;  
        }
      }
      
    }.execute();    
  }
  
}
