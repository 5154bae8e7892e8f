/*
 * Shows one replica of a geodata service, named by the serviceName and replicaName path tokens, as
 * HTML or JSON. service reads the tokens, and replica builds a view titled with the replica name.
 * It then runs a StaticResourceTemplate whose doResource fetches the replica from the service and
 * whose requestAttributes exposes it as replicaInfo.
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
 * Geodata server replica RHandler implementation.
 */
public class GeodataReplicaHandler implements RHandler {
    
    @Override
    public void service(RRequest rreq) throws IOException, ServletException {
        String serviceName = rreq.getNamedToken("serviceName");
        String replicaName = rreq.getNamedToken("replicaName");
        
        replica(rreq, serviceName, replicaName);
    }    
    
    private void replica(RRequest rreq, final String serviceName, final String replicaName) throws ServletException, IOException {
        RUtil.logger().finest("In geodataserver replica");
        RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/geodataserver/replica.jsp"), replicaName);
        final GeodataServiceClient gsclient = new GeodataServiceClient(serviceName);
        StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        // No ETag is set on this config.
        new StaticResourceTemplate(cfg) {

            @Override
            protected Map<String, Object> requestAttributes(JSONObject response) {
                // Only the replica JSON is exposed; the client itself is not added to the
                // attributes.
                return RUtil.toMap("replicaInfo", response);
            }

            @Override
            protected JSONObject doResource() {
                // The replica is read as resource path replicas/<name> with an empty operation and
                // null params; replicaName r1 gives replicas/r1.
                AGSResponse agsResponse = gsclient.handleRequest("replicas/"+replicaName, "", null, ClientAppUtil.createAGSInput(rreq));
                return agsResponse.toResponseJson();
            }
        }.execute();
    }
    
}
