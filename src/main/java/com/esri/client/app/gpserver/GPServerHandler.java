/*
 * Serves the description page of one geoprocessing service, named by the "serviceName" URL token.
 * It builds a view with a SOAP WSDL link, plus a WPS GetCapabilities link when the service reports
 * the WPSServer extension. It then hands rendering to a StaticResourceTemplate that allows only
 * HTML and JSON and tags the result with the service's ETag. The template gets its JSON from the
 * client's gpServiceResource, and the JSP receives the client and that JSON as request attributes.
 */
package com.esri.client.app.gpserver;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.app.templates.StaticResourceTemplate;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.app.util.ClientUrlUtil;
import com.esri.client.gpserver.GPServiceClient;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RLink;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;

public class GPServerHandler implements RHandler {
	public void service(RRequest rreq) throws IOException, ServletException {
		String serviceName = rreq.getNamedToken("serviceName");
		gpserver(rreq, serviceName);
	}

	private void gpserver(final RRequest rreq, final String serviceName) throws IOException, ServletException {
		RUtil.logger().finest("In gpserver");
		// html page fetches its data from the default JSON url
		RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/gpserver/gpserver.jsp"),
			serviceName + " (GPServer)");
		view.addLink(new RLink("SOAP", ClientUrlUtil.soapService(rreq) + "?wsdl"));

		String requestContextUrl = RUtil.absoluteBaseUrl(rreq) + ClientUrlUtil.baseContextUrl(rreq);
		// The client is built before the WPS check because supportsExtension is asked of it, and
		// the same client later supplies the ETag and the resource JSON.
		final GPServiceClient client = new GPServiceClient(serviceName, requestContextUrl);
		// WPS link
		if (client.supportsExtension("WPSServer")) {
			view.addLink(new RLink("WPS",  ClientUrlUtil.soapService(rreq) + "/WPSServer?request=GetCapabilities&service=WPS"));
		}

		StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		// The ETag is taken from the service as a whole, not computed from the JSON that
		// doResource returns.
		cfg.etag(client.getServiceETag());

		new StaticResourceTemplate(cfg) {
			@Override
			protected JSONObject doResource() {
				return client.gpServiceResource();
			}

			@Override
			protected Map<String,Object> requestAttributes(JSONObject response) {
				// gpserver.jsp page uses these attributes
				return RUtil.toMap(new Object[]{"gpServiceClient", client, "serviceInfo", response});
			}
		}.execute();
	}

}
