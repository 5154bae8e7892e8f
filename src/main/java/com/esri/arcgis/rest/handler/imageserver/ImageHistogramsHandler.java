/*
 * Serves histograms for an image service, or for one raster catalog item when a rasterId path
 * token is present, as HTML or JSON. service turns the token into a long, with -1 meaning no
 * raster. histograms then builds the view and client and runs a StaticResourceTemplate whose
 * doResource picks the request path from that value.
 */
package com.esri.arcgis.rest.handler.imageserver;

import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.RView;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.templates.StaticResourceTemplate;
import com.esri.arcgis.rest.handler.util.ClientAppUtil;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.imageserver.ImageServiceClient;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

public class ImageHistogramsHandler implements RHandler {

	@Override
	public void service(final RRequest rreq) throws IOException, ServletException {
		final String serviceName = rreq.getNamedToken("serviceName");
		// -1 marks the service-level case. A non-numeric rasterId token makes Long.parseLong throw
		// NumberFormatException before any request is sent.
		long rasterId = -1;

		if (!RUtil.isEmptyString(rreq.getNamedToken("rasterId"))) {
			rasterId = Long.parseLong(rreq.getNamedToken("rasterId"));
		}

		histograms(rreq, serviceName, rasterId);
	}

	private void histograms(final RRequest rreq, final String serviceName, final long rasterId) throws ServletException, IOException {

		final RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/imageserver/histograms.jsp"),
				serviceName + " (ImageServer)");

		final ImageServiceClient isclient = new ImageServiceClient(serviceName);

		final StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		cfg.etag(isclient.getServiceETag());

		new StaticResourceTemplate(cfg) {

			@Override
			protected Map<String, Object> requestAttributes(final JSONObject response) {
				return RUtil.toMap("imageServiceClient", isclient, "histograms", response);
			}

			@Override
			protected JSONObject doResource() {
				AGSResponse agsResponse = null;
				// With a rasterId such as 42 the path becomes
				// rasterCatalogItems/42/info/histograms, and the AGS input is built with the
				// one-argument createAGSInput instead of the (rreq, null, false) form used for the
				// service.
				if (rasterId == -1) {
					agsResponse = isclient.handleRequest("histograms", "", rreq.paramsToJson(), ClientAppUtil.createAGSInput(rreq, null, false));
				} else {
					agsResponse = isclient.handleRequest("rasterCatalogItems/" + rasterId + "/info/histograms", "", rreq.paramsToJson(),
							ClientAppUtil.createAGSInput(rreq));
				}
				return agsResponse.toResponseJson();

			}

		}.execute();
	}
}
