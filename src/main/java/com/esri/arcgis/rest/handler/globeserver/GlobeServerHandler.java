package com.esri.arcgis.rest.handler.globeserver;

import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RLink;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.RView;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.templates.StaticResourceTemplate;
import com.esri.arcgis.rest.handler.util.ClientAppUtil;
import com.esri.arcgis.rest.handler.util.ClientUrlUtil;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.globeserver.GlobeServiceClient;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

/**
 * Serves the HTML, JSON and .lyr representations of a GlobeServer service root.
 */
public class GlobeServerHandler implements RHandler {

	@Override
	public void service(RRequest rreq) throws IOException, ServletException {
		String serviceName = rreq.getNamedToken("serviceName");
		globeServer(rreq, serviceName);
	}

	/**
	 * Logic that handles request for HTML, lyr and JSON representations of the globe service
	 * @param rreq - the request
	 * @param serviceName - name of the GlobeServer service
	 * @throws IOException
	 * @throws ServletException
	 */
	public void globeServer(RRequest rreq, final String serviceName) throws IOException, ServletException {

		RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/globeserver/globeserver.jsp"),
				serviceName + " (GlobeServer)");
		// The SOAP link points at the service's WSDL.
		view.addLink(new RLink("SOAP", ClientUrlUtil.soapService(rreq) + "?wsdl"));

		final GlobeServiceClient gsclient = new GlobeServiceClient(serviceName);
		StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
		// The LAYER format is not rendered by the template. It is handled in handleOtherResponse
		// as a file download.
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON, RFormat.LAYER);
		cfg.etag(gsclient.getServiceETag());

		new StaticResourceTemplate(cfg) {

			// allow subclass to package up resources in different ways.
			@Override
			protected Map<String, Object> requestAttributes(JSONObject response) {
				// The JSP gets both the client and the service JSON as request attributes.
				return RUtil.toMap("globeServiceClient", gsclient, "serviceInfo", response);
			}

			// request the service info
			@Override
			protected JSONObject doResource() {
				return gsclient.globeServiceResource();
			}

			@Override
			protected void handleOtherResponse(JSONObject response) throws ServletException, IOException {
				AGSResponse agsResponse = null;
				String fname = null;
				JSONObject json = new JSONObject();
				// v is forwarded only when it is non-empty.
				if (!RUtil.isEmptyString(rreq.param("v"))) {
					json.put("v", rreq.param("v"));
				}
				// secure is sent as the string "true" or "false", depending on whether a user is
				// present in the request.
				if (ClientAppUtil.isUserPresentInRequest(rreq)) {
					json.put("secure", "true");
				} else {
					json.put("secure", "false");
				}
				switch (rreq.getFormat()) {
				case LAYER: // looking for download of .lyr file
					/*
					 * Get the lyr file using REST call, and serve it to the
					 * browser
					 */
					agsResponse = gsclient.handleRequest("", "", json, ClientAppUtil.createAGSInput(rreq));
					// Slashes and spaces become underscores, e.g. "Folder/My Globe" downloads as
					// "Folder_My_Globe.lyr".
					fname = serviceName.replace('/', '_').replace(' ', '_');
					rreq.writeByteArrayResponse(agsResponse.getResponse(),
						RUtil.toMap("Content-Type", "application/octet-stream", // triggers download
								"Content-Disposition", "attachment; filename=\"" + fname + ".lyr\""));
					break;
				// Other formats write nothing here.
				default:
					break;
				}
			}
		}.execute();
	}
}
