/*
 * Renders the description of a network analysis service. service reads the serviceName token, and
 * naserver builds a NetworkServiceClient, a JSP view with a SOAP WSDL link, and a
 * StaticResourceTemplate configuration for HTML or JSON tagged with the service ETag. The
 * anonymous template returns the client's networkServiceResource as the resource and exposes both
 * the client and that resource as request attributes.
 */
package com.esri.client.app.naserver;

import static com.esri.client.app.util.ClientAppUtil.clientFilePath;
import static com.esri.client.app.util.ClientUrlUtil.soapService;
import static com.esri.rf.util.RUtil.logger;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.app.templates.StaticResourceTemplate;
import com.esri.client.naserver.NetworkServiceClient;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RLink;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;

/**
 * Request handler for NetworkServiceClient resource.
 *
 */
public class NAServerHandler implements RHandler  {
  @Override
  public void service(RRequest rreq) throws IOException, ServletException {
    String serviceName = rreq.getNamedToken("serviceName");
    naserver(rreq, serviceName);
  }

  private void naserver(RRequest rreq, String serviceName) throws IOException, ServletException {
    logger().finest("In naserver");
    final NetworkServiceClient naclient = new NetworkServiceClient(serviceName);
    RView view = RView.newInstanceWithDefaultJsonUrl(clientFilePath("/naserver/naservice.jsp"), serviceName+" (NAServer)");
    // The link target is whatever soapService derives from the request, with "?wsdl" appended.
    view.addLink(new RLink("SOAP", soapService(rreq)+"?wsdl"));
    StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    cfg.etag(naclient.getServiceETag());

    new StaticResourceTemplate(cfg){
      @Override
      protected JSONObject doResource() {
        return naclient.networkServiceResource();
      }
      @Override
      protected Map<String,Object> requestAttributes(JSONObject response) {
        // The JSP gets the client object itself plus a fresh networkServiceResource call, not the
        // response argument.
        return RUtil.toMap("naServiceClient", naclient, "networkService", naclient.networkServiceResource());
      }
    }.execute();
  }
}
