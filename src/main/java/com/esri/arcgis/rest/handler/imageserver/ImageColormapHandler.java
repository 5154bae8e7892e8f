/*
 * Serves an image service's colormap resource as HTML or JSON. service reads the serviceName path
 * token and hands it to colormap, which builds the view and an ImageServiceClient. It then runs a
 * StaticResourceTemplate whose doResource override fetches the colormap JSON through the client,
 * and whose requestAttributes override exposes that JSON and the client under named keys.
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

public class ImageColormapHandler implements RHandler {

	@Override
	public void service(final RRequest rreq) throws IOException, ServletException {
		final String serviceName = rreq.getNamedToken("serviceName");

		colormap(rreq, serviceName);

	}

	private void colormap(final RRequest rreq, final String serviceName) throws ServletException, IOException {

		RUtil.logger().finest("In imageserver colormap");
		final RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/imageserver/colormap.jsp"),
				serviceName + " (ImageServer)");

		final ImageServiceClient isclient = new ImageServiceClient(serviceName);

		final StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		// The ETag comes from the service as a whole, not from this colormap request, so it does
		// not change with the query parameters sent here.
		cfg.etag(isclient.getServiceETag());

		new StaticResourceTemplate(cfg) {

			@Override
			protected Map<String, Object> requestAttributes(final JSONObject response) {
				// Keys and values alternate, so the map holds two entries: the client, and the
				// response JSON under colormap.
				return RUtil.toMap("imageServiceClient", isclient, "colormap", response);
			}

			@Override
			protected JSONObject doResource() {
				final AGSResponse agsResponse = isclient.handleRequest("colormap", "", rreq.paramsToJson(),
						ClientAppUtil.createAGSInput(rreq, null, false));
				return agsResponse.toResponseJson();

			}

		}.execute();

	}

}
