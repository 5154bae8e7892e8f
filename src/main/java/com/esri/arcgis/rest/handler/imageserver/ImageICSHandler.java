/*
 * Serves the ics, icsToPixel and sensor resources of an image service, each either for the whole
 * service or for one raster catalog item. service parses the optional rasterId token once, using
 * -1 when it is absent, and dispatches on the requested operation; anything that is neither
 * icsToPixel nor sensor falls through to ics. The three methods share one shape: a view for their
 * own JSP, an ImageServiceClient, and a StaticResourceTemplate limited to HTML and JSON with the
 * service ETag. Each has a doResource override that chooses the request path from rasterId.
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

public class ImageICSHandler implements RHandler {

	@Override
	public void service(final RRequest rreq) throws IOException, ServletException {
		final String serviceName = rreq.getNamedToken("serviceName");
		// Because -1 is the no-raster marker, a rasterId token of -1 is treated the same as no
		// token.
		long rasterId = -1;

		if (!RUtil.isEmptyString(rreq.getNamedToken("rasterId"))) {
			rasterId = Long.parseLong(rreq.getNamedToken("rasterId"));
		}

		// Only the operation name picks the method; rasterId is passed through unchanged to
		// whichever one runs.
		if (rreq.isOperation("icsToPixel")) {
			icsToPixel(rreq, serviceName, rasterId);
		} else if (rreq.isOperation("sensor")) {
			sensor(rreq, serviceName, rasterId);
		} else {
			ics(rreq, serviceName, rasterId);
		}

	}

	private void ics(final RRequest rreq, final String serviceName, final long rasterId) throws ServletException, IOException {

		final RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/imageserver/ics.jsp"),
				serviceName + " (ImageServer)");

		final ImageServiceClient isclient = new ImageServiceClient(serviceName);

		final StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		// The ETag depends only on the service, so the raster-item and service-level forms of this
		// resource share it.
		cfg.etag(isclient.getServiceETag());

		new StaticResourceTemplate(cfg) {

			@Override
			protected Map<String, Object> requestAttributes(final JSONObject response) {
				return RUtil.toMap("imageServiceClient", isclient, "ics", response);
			}

			@Override
			protected JSONObject doResource() {

				AGSResponse agsResponse = null;
				// rasterId 7, for example, yields the path rasterCatalogItems/7/info/ics, while
				// the service form sends plain ics with createAGSInput(rreq, null, false).
				if (rasterId == -1) {

					agsResponse = isclient.handleRequest("ics", "", rreq.paramsToJson(), ClientAppUtil.createAGSInput(rreq, null, false));
				} else {
					agsResponse = isclient.handleRequest("rasterCatalogItems/" + rasterId + "/info/ics", "", rreq.paramsToJson(),
							ClientAppUtil.createAGSInput(rreq));
				}
				return agsResponse.toResponseJson();

			}

		}.execute();
	}

	private void icsToPixel(final RRequest rreq, final String serviceName, final long rasterId) throws ServletException, IOException {

		final RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/imageserver/ics_pixel.jsp"),
				serviceName + " (ImageServer)");

		// Each method builds its own client from serviceName; no client or other state is shared
		// across the three.
		final ImageServiceClient isclient = new ImageServiceClient(serviceName);

		final StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		cfg.etag(isclient.getServiceETag());

		new StaticResourceTemplate(cfg) {

			@Override
			protected Map<String, Object> requestAttributes(final JSONObject response) {
				// The response is exposed under icsToPixel, in camel case, even though the request
				// path below is the lowercase icstopixel.
				return RUtil.toMap("imageServiceClient", isclient, "icsToPixel", response);
			}

			@Override
			protected JSONObject doResource() {

				AGSResponse agsResponse = null;
				if (rasterId == -1) {

					agsResponse = isclient.handleRequest("icstopixel", "", rreq.paramsToJson(), ClientAppUtil.createAGSInput(rreq, null, false));
				} else {
					agsResponse = isclient.handleRequest("rasterCatalogItems/" + rasterId + "/info/icstopixel", "", rreq.paramsToJson(),
							ClientAppUtil.createAGSInput(rreq));
				}
				return agsResponse.toResponseJson();

			}

		}.execute();

	}

	private void sensor(final RRequest rreq, final String serviceName, final long rasterId) throws ServletException, IOException {

		final RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/imageserver/sensor.jsp"),
				serviceName + " (ImageServer)");

		final ImageServiceClient isclient = new ImageServiceClient(serviceName);

		final StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		cfg.etag(isclient.getServiceETag());

		new StaticResourceTemplate(cfg) {

			@Override
			protected Map<String, Object> requestAttributes(final JSONObject response) {
				return RUtil.toMap("imageServiceClient", isclient, "sensor", response);
			}

			@Override
			protected JSONObject doResource() {

				AGSResponse agsResponse = null;
				// The raster branch nests sensor under the item's info path, e.g.
				// rasterCatalogItems/3/info/sensor, in the same way as ics and icstopixel.
				if (rasterId == -1) {

					agsResponse = isclient.handleRequest("sensor", "", rreq.paramsToJson(), ClientAppUtil.createAGSInput(rreq, null, false));
				} else {
					agsResponse = isclient.handleRequest("rasterCatalogItems/" + rasterId + "/info/sensor", "", rreq.paramsToJson(),
							ClientAppUtil.createAGSInput(rreq));
				}
				return agsResponse.toResponseJson();

			}

		}.execute();
	}
}
