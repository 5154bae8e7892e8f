/*
 * Serves a geodata service's root description, or runs its unregisterReplica operation when that
 * operation is named. The root path fetches the service description from a GeodataServiceClient
 * before building a StaticResourceTemplate, which returns that object and exposes it with the
 * client. The operation path uses an OperationTemplate restricted to POST that forwards the
 * parameters to the service and exposes only the response JSON.
 */
package com.esri.arcgis.rest.handler.geodataserver;

import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RLink;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.RView;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.templates.OperationTemplate;
import com.esri.arcgis.rest.handler.templates.StaticResourceTemplate;
import com.esri.arcgis.rest.handler.util.ClientAppUtil;
import com.esri.arcgis.rest.handler.util.ClientUrlUtil;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.geodataserver.GeodataServiceClient;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

/**
 * A RHandler for the GeodataServer
 * 
 */
public class GeodataServerHandler implements RHandler {

	@Override
	public void service(RRequest rreq) throws IOException, ServletException {
		
		String serviceName = rreq.getNamedToken("serviceName");

		// Only unregisterReplica is recognised; any other operation name renders the service
		// description.
		if (rreq.isOperation("unregisterReplica")) {
			unregisterReplica(rreq, serviceName);
		} else {
			// This call passes serviceName before rreq, the reverse of unregisterReplica's
			// argument order.
			geodataServer(serviceName, rreq);
		}
	}
	
	private void geodataServer(final String serviceName, final RRequest rreq) throws ServletException, IOException {
		RUtil.logger().finest("In geodataserver");

		RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/geodataserver/geodataserver.jsp"), serviceName + " (GeoDataServer)");
		// The SOAP link is the service's SOAP URL with "?wsdl" appended.
		view.addLink(new RLink("SOAP", ClientUrlUtil.soapService(rreq)+"?wsdl"));
		
		final GeodataServiceClient gsclient = new GeodataServiceClient(serviceName);
		
		// The description is fetched once here, before the template runs, and doResource then
		// returns this same object.
		final JSONObject serviceInfo = gsclient.geodataServiceResource();

		StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		// The client's service ETag is handed to the template configuration.
		cfg.etag(gsclient.getServiceETag());
		new StaticResourceTemplate(cfg) {
			protected Map<String, Object> requestAttributes(JSONObject response) {
				return RUtil.toMap("geodataServiceClient", gsclient,
						"serviceInfo", response);
			}
			protected JSONObject doResource() {
				return serviceInfo;
			}
		}.execute();
	}
	
	private void unregisterReplica(RRequest rreq, final String serviceName) throws IOException, ServletException {
		RUtil.logger().finest("In unregisterReplica");

		final GeodataServiceClient gsclient = new GeodataServiceClient(serviceName);
		
		RView view = RView.newInstance(ClientAppUtil.clientFilePath("/geodataserver/unregisterReplica.jsp"),
				"Unregister Replica : (" + serviceName + ")");
		
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		// With postOnly set, this operation is configured to accept POST requests only.
		cfg.postOnly(true);
		cfg.paramsErrorMessage("Unable to unregister replica");
		cfg.executionErrorMessage("Error unregistering replica");
		new OperationTemplate(cfg) {
			protected AGSResponse doOperation(JSONObject params) {
				// The operation targets the service root (empty resource path), and its parameters
				// are forwarded as received.
				return gsclient.handleRequest("", "unregisterReplica", params,
						ClientAppUtil.createAGSInput(rreq));
			}
			protected Map<String, Object> requestAttributes(AGSResponse response) {
				// The client is not exposed to this page; only the response JSON is.
				return RUtil.toMap("unregisterReplicaResponse",
						response.toResponseJson());
			}
		}.execute();

	}
}
