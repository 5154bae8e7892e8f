/*
 * Shows one version of a geodata service, named by the serviceName and versionName path tokens, as
 * HTML or JSON. service reads the tokens, and version builds a view titled with the version name.
 * It then runs a StaticResourceTemplate whose doResource fetches the version from the service and
 * whose requestAttributes exposes it as versionInfo.
 */
package com.esri.client.app.geodataserver;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.AGSResponse;
import com.esri.client.app.templates.StaticResourceTemplate;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.geodataserver.GeodataServiceClient;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;

/**
 * Geodata server version RHandler implementation.
 */
public class GeodataVersionHandler implements RHandler {
    
    @Override
    public void service(RRequest rreq) throws IOException, ServletException {
        String serviceName = rreq.getNamedToken("serviceName");
        String versionName = rreq.getNamedToken("versionName");
        
        version(rreq, serviceName, versionName);
    }    
    
    private void version(RRequest rreq, final String serviceName, final String versionName) throws ServletException, IOException {
        RUtil.logger().finest("In geodataserver version");
        RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/geodataserver/version.jsp"), versionName);
        final GeodataServiceClient gsclient = new GeodataServiceClient(serviceName);
        StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        // No ETag is set on this config.
        new StaticResourceTemplate(cfg) {

            @Override
            protected Map<String, Object> requestAttributes(JSONObject response) {
                // Only the version JSON is exposed; the client is not added to the attributes.
                return RUtil.toMap("versionInfo", response);
            }

            @Override
            protected JSONObject doResource() {
                // The path is versions/ followed by the token as read, with no encoding here;
                // versionName v2 gives versions/v2, sent with an empty operation and null params.
                AGSResponse agsResponse = gsclient.handleRequest("versions/"+versionName, "", null, ClientAppUtil.createAGSInput(rreq));
                return agsResponse.toResponseJson();
            }
        }.execute();
    }
    
}
