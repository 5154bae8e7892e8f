/*
 * Serves the slices resource of an image service as HTML or JSON through a StaticResourceTemplate.
 * imageSlices builds the view for slices.jsp and an ImageServiceClient, and sets the service ETag.
 * It overrides doResource to request slices with the request's parameters, and requestAttributes
 * to expose the client and the result under the slices key.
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

public class ImageSlicesHandler implements RHandler {

	@Override
	public void service(final RRequest rreq) throws IOException, ServletException {
		final String serviceName = rreq.getNamedToken("serviceName");
		imageSlices(rreq, serviceName);
	}

	private void imageSlices(final RRequest rreq, final String serviceName) throws IOException, ServletException {

		RUtil.logger().finest("In imageserver slices");
		final RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/imageserver/slices.jsp"), serviceName + " (ImageServer)");

		final ImageServiceClient isclient = new ImageServiceClient(serviceName);

		final StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		// The ETag is taken from the whole service, so it does not vary with the query parameters
		// sent for slices.
		cfg.etag(isclient.getServiceETag());

		new StaticResourceTemplate(cfg) {

			@Override
			protected Map<String, Object> requestAttributes(final JSONObject response) {
				return RUtil.toMap("imageServiceClient", isclient, "slices", response);
			}

			@Override
			protected JSONObject doResource() {
				// There is no rasterId here, so slices is always requested at service level, with
				// createAGSInput(rreq, null, false).
				final AGSResponse agsResponse = isclient.handleRequest("slices", "", rreq.paramsToJson(), ClientAppUtil.createAGSInput(rreq, null, false));
				return agsResponse.toResponseJson();

			}

		}.execute();
	}
}
