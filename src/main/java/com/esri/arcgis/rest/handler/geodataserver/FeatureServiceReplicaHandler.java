/*
 * Serves the replica resources of a feature service, showing one replica when a replica name is in
 * the URL and the full list otherwise. Both paths create a FeatureServiceClient and run a
 * StaticResourceTemplate limited to HTML and JSON. Its doResource asks the client for a relative
 * resource path, "replicas" or "replicas/" plus the name, with an empty operation and null
 * parameters. The response JSON reaches the page as "replicas" or "replicaInfo".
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
import com.esri.arcgis.rest.server.featureserver.FeatureServiceClient;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

public class FeatureServiceReplicaHandler implements RHandler{

	public void service(RRequest rreq) throws IOException, ServletException {

		String serviceName = rreq.getNamedToken("serviceName");

		String replicaName = rreq.getNamedToken("replicaName");
		
		// A missing or empty replicaName selects the list view, so both ".../replicas" and a
		// trailing empty token end up in replicas().
		if (!RUtil.isEmptyString(replicaName)) {
			replica(rreq, serviceName, replicaName);
		} else {
			replicas(rreq, serviceName);
		}
	}
	
	private void replicas(RRequest rreq, final String serviceName) throws ServletException, IOException {
		RUtil.logger().finest("In feature server replicas");

		// The list page title embeds the service name, e.g. "All Replica (X)".
		RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/featureserver/replicas.jsp"), "All Replica (" + serviceName + ")");
		
		final FeatureServiceClient featureServiceClient = new FeatureServiceClient(serviceName);
		
		StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		new StaticResourceTemplate(cfg) {
			protected Map<String, Object> requestAttributes(JSONObject response) {
				return RUtil.toMap("replicas", response);
			}
			protected JSONObject doResource() {
				// The resource path is "replicas" with an empty operation name and no extra
				// parameters.
				AGSResponse agsResponse = featureServiceClient.handleRequest("replicas", "",
						null, ClientAppUtil.createAGSInput(rreq));
				return agsResponse.toResponseJson();
			}
		}.execute();
	}

	private void replica(RRequest rreq, final String serviceName, final String replicaName) throws ServletException, IOException {
		RUtil.logger().finest("In feature server replica");

		// A single replica's page is titled with the replica name alone.
		RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/featureserver/replica.jsp"), replicaName);
		
		final FeatureServiceClient featureServiceClient = new FeatureServiceClient(serviceName);
		
		StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		new StaticResourceTemplate(cfg) {
			protected Map<String, Object> requestAttributes(JSONObject response) {
				return RUtil.toMap("replicaInfo", response);
			}
			protected JSONObject doResource() {
				// The name is appended directly to the path, so replica "R1" is requested as
				// "replicas/R1".
				AGSResponse agsResponse = featureServiceClient.handleRequest("replicas/" + replicaName, "",
						null, ClientAppUtil.createAGSInput(rreq));				
				return agsResponse.toResponseJson();
			}
		}.execute();
	}
}
