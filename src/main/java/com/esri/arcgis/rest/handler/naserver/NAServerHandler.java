/*
 * Renders the description of a whole network analysis service, named by the serviceName path
 * token, as HTML or JSON through StaticResourceTemplate. service hands straight to naserver, which
 * builds the client, a view linking to the SOAP WSDL, and a template config carrying the service
 * ETag, and then runs the template.
 */
package com.esri.arcgis.rest.handler.naserver;

import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RLink;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.RView;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.templates.StaticResourceTemplate;
import com.esri.arcgis.rest.handler.util.ClientAppUtil;
import com.esri.arcgis.rest.handler.util.ClientUrlUtil;
import com.esri.arcgis.rest.server.naserver.NetworkServiceClient;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

public class NAServerHandler implements RHandler {
	@Override
	public void service(final RRequest rreq) throws IOException,
			ServletException {
		String serviceName = rreq.getNamedToken("serviceName");
		naserver(rreq, serviceName);
	}

	private void naserver(final RRequest rreq, final String serviceName)
			throws IOException, ServletException {
		final NetworkServiceClient naclient = new NetworkServiceClient(
				serviceName);
		RView view = RView.newInstanceWithDefaultJsonUrl(
				ClientAppUtil.clientFilePath("/naserver/naservice.jsp"),
				serviceName + " (NAServer)");
		// The WSDL link is the SOAP service URL with ?wsdl appended.
		view.addLink(new RLink("SOAP", ClientUrlUtil.soapService(rreq)
				+ "?wsdl"));
		StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(
				rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		cfg.etag(naclient.getServiceETag());
		new StaticResourceTemplate(cfg) {
			@Override
			protected JSONObject doResource() {
				// The service description JSON is fetched from the client each time the resource
				// is produced.
				return naclient.networkServiceResource();
			}

			@Override
			protected Map<String, Object> requestAttributes(
					JSONObject response) {
				// The JSP gets the client plus a second networkServiceResource call, rather than
				// the response argument passed in.
				return RUtil.toMap("naServiceClient", naclient,
						"networkService", naclient.networkServiceResource());
			}

		}.execute();
	}

}
