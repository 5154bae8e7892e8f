/*
 * Renders a single version resource of a geodata service, named by the versionName token. A
 * GeodataServiceClient fetches the resource "versions/" plus the name with no operation or
 * parameters. A StaticResourceTemplate renders the result as HTML or JSON and exposes it to
 * version.jsp as "versionInfo".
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

public class GeodataVersionHandler implements RHandler {

	public void service(RRequest rreq) throws IOException, ServletException {
		
		String serviceName = rreq.getNamedToken("serviceName");

		String versionName = rreq.getNamedToken("versionName");

		// No list branch exists, so versionName is passed on even when it is empty.
		version(rreq, serviceName, versionName);
	}
	
	private void version(RRequest rreq, final String serviceName, final String versionName)
			throws ServletException, IOException {
		RUtil.logger().finest("In geodataserver version");

		// The page title is the version name.
		RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/geodataserver/version.jsp"), versionName);
		
		final GeodataServiceClient gsclient = new GeodataServiceClient(serviceName);
		
		StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		new StaticResourceTemplate(cfg) {
			protected Map<String, Object> requestAttributes(JSONObject response) {
				return RUtil.toMap("versionInfo", response);
			}
			protected JSONObject doResource() {
				// Version "V1" is requested as resource "versions/V1" with an empty operation and
				// null parameters.
				AGSResponse agsResponse = gsclient.handleRequest("versions/" + versionName, "",
						null, ClientAppUtil.createAGSInput(rreq));				
				return agsResponse.toResponseJson();
			}
		}.execute();
	}
	
}
