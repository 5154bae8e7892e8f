/*
 * Serves the replica resources of a geodata service, choosing one replica when the URL carries a
 * replica name and the list otherwise. Each branch creates a GeodataServiceClient and runs a
 * StaticResourceTemplate with HTML and JSON output. Its doResource fetches the relative resource
 * "replicas" or "replicas/" plus the name, with no operation and null parameters.
 * requestAttributes publishes the JSON as "replicas" or "replicaInfo" for the JSP.
 */
package com.esri.arcgis.rest.handler.geodataserver;

import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.RView;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.templates.StaticResourceTemplate;
import com.esri.arcgis.rest.handler.util.ClientAppUtil;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.geodataserver.GeodataServiceClient;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

public class GeodataReplicaHandler implements RHandler {

	public void service(RRequest rreq) throws IOException, ServletException {
		
		String serviceName = rreq.getNamedToken("serviceName");

		String replicaName = rreq.getNamedToken("replicaName");
		
		// An empty or absent replicaName falls back to listing every replica.
		if (!RUtil.isEmptyString(replicaName)) {
			replica(rreq, serviceName, replicaName);
		} else {
			replicas(rreq, serviceName);
		}
	}
	
	private void replicas(RRequest rreq, final String serviceName) throws ServletException, IOException {
		RUtil.logger().finest("In geodata server replicas");

		// The list is rendered by replicas.jsp and titled "All Replica (X)" for service X.
		RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/geodataserver/replicas.jsp"), "All Replica (" + serviceName + ")");
		
		final GeodataServiceClient gsclient = new GeodataServiceClient(serviceName);
		
		StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		new StaticResourceTemplate(cfg) {
			protected Map<String, Object> requestAttributes(JSONObject response) {
				return RUtil.toMap("replicas", response);
			}
			protected JSONObject doResource() {
				// "replicas" is passed as the resource path and the operation stays empty, so this
				// reads a resource rather than running an operation.
				AGSResponse agsResponse = gsclient.handleRequest("replicas", "",
						null, ClientAppUtil.createAGSInput(rreq));
				return agsResponse.toResponseJson();
			}
		}.execute();
	}

	private void replica(RRequest rreq, final String serviceName, final String replicaName) throws ServletException, IOException {
		RUtil.logger().finest("In geodataserver replica");

		// Unlike the list, a single replica uses commonReplica.jsp and is titled with just the
		// replica name.
		RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/geodataserver/commonReplica.jsp"), replicaName);
		
		final GeodataServiceClient gsclient = new GeodataServiceClient(serviceName);
		
		StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		new StaticResourceTemplate(cfg) {
			protected Map<String, Object> requestAttributes(JSONObject response) {
				return RUtil.toMap("replicaInfo", response);
			}
			protected JSONObject doResource() {
				// Replica "R1" is fetched as resource "replicas/R1".
				AGSResponse agsResponse = gsclient.handleRequest("replicas/" + replicaName, "",
						null, ClientAppUtil.createAGSInput(rreq));				
				return agsResponse.toResponseJson();
			}
		}.execute();
	}
}
