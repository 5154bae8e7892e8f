/*
 * Returns an image service's metadata, or a raster catalog item's when a rasterId token is given,
 * as an XML document. service parses rasterId, with -1 for none. metadata fetches the resource
 * through an ImageServiceClient, rejects an empty result, and writes the metadata string as the
 * whole response body.
 */
package com.esri.arcgis.rest.handler.imageserver;

import com.esri.arcgis.rest.framework.HttpException;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.util.ClientAppUtil;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.imageserver.ImageServiceClient;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class ImageMetadataHandler implements RHandler {

	@Override
	public void service(final RRequest rreq) throws IOException, ServletException {
		final String serviceName = rreq.getNamedToken("serviceName");

		long rasterId = -1;

		if (!RUtil.isEmptyString(rreq.getNamedToken("rasterId"))) {
			rasterId = Long.parseLong(rreq.getNamedToken("rasterId"));
		}

		metadata(rreq, serviceName, rasterId);

	}

	private void metadata(final RRequest rreq, final String serviceName, final long rasterId) throws IOException, ServletException {

		RUtil.logger().finest("In metadata");
		final ImageServiceClient isclient = new ImageServiceClient(serviceName);

		AGSResponse response = null;
		// rasterId 9, for example, makes the path rasterCatalogItems/9/info/metadata; both
		// branches build the input with createAGSInput(rreq).
		if (rasterId == -1) {
			response = isclient.handleRequest("metadata", "", rreq.paramsToJson(), ClientAppUtil.createAGSInput(rreq));
		} else {
			response = isclient.handleRequest("rasterCatalogItems/" + rasterId + "/info/metadata", "", rreq.paramsToJson(), ClientAppUtil.createAGSInput(rreq));
		}

		// optString returns an empty string for a missing key, so absent and empty metadata both
		// lead to the 500 error.
		if (response == null || response.toResponseJson() == null || RUtil.isEmptyString(response.toResponseJson().optString("metadata"))) { // this
																																			// is
																																			// an
																																			// HTTPError
			throw new HttpException(500, "Error retrieving metadata");
		}

		// The string is encoded as UTF-8, matching the charset declared in the Content-Type
		// header.
		rreq.writeByteArrayResponse(response.toResponseJson().optString("metadata").getBytes(StandardCharsets.UTF_8),
				RUtil.toMap("Content-Type", "text/xml;charset=UTF-8")); // write
																																// back
																																// response
																																// output

	}
}
