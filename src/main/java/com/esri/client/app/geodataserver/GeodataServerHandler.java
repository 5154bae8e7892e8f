/*
 * Shows the description page of a geodata service as HTML or JSON. geodataServer builds a view
 * titled with the service name and adds a SOAP WSDL link. It reads the service resource from a
 * GeodataServiceClient and runs a StaticResourceTemplate that returns that object. The object is
 * exposed together with the client.
 */
package com.esri.client.app.geodataserver;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.app.templates.StaticResourceTemplate;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.app.util.ClientUrlUtil;
import com.esri.client.geodataserver.GeodataServiceClient;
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
 * Geodata server RHandler implementation.
 */
public class GeodataServerHandler implements RHandler {
    
    @Override
    public void service(RRequest rreq) throws IOException, ServletException {
        String serviceName = rreq.getNamedToken("serviceName");
        
        geodataServer(serviceName, rreq);
    }   
    
    private void geodataServer(String serviceName, RRequest rreq) throws ServletException, IOException {
        RUtil.logger().finest("In geodataserver");
        RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/geodataserver/geodataserver.jsp"), serviceName + " (GeoDataServer)");
        // The SOAP link is the SOAP service URL with ?wsdl appended.
        view.addLink(new RLink("SOAP", ClientUrlUtil.soapService(rreq) + "?wsdl"));
        final GeodataServiceClient gsclient = new GeodataServiceClient(serviceName);
        // The service resource is read here, before the Config exists; doResource below only
        // returns this captured object.
        final JSONObject serviceInfo = gsclient.geodataServiceResource();
        StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        // The ETag comes from the same client that supplied serviceInfo.
        cfg.etag(gsclient.getServiceETag());
        new StaticResourceTemplate(cfg) {

            @Override
            protected Map<String, Object> requestAttributes(JSONObject response) {
                // Puts the client under geodataServiceClient and the description under
                // serviceInfo.
                return RUtil.toMap("geodataServiceClient", gsclient,
                        "serviceInfo", response);
            }

            @Override
            protected JSONObject doResource() {
                return serviceInfo;
            }
        }.execute();
    }
}
