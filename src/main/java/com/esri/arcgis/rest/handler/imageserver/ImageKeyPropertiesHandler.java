/*
 * Returns the keyProperties of an image service, or of one raster catalog item when a rasterId
 * token is given, as raw JSON bytes. service parses rasterId, with -1 for none. keyProperties asks
 * an ImageServiceClient for the resource, checks it, and writes only the properties string back,
 * without any view or template.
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

public class ImageKeyPropertiesHandler implements RHandler {

	@Override
	public void service(final RRequest rreq) throws IOException, ServletException {
		final String serviceName = rreq.getNamedToken("serviceName");
		long rasterId = -1;

		if (!RUtil.isEmptyString(rreq.getNamedToken("rasterId"))) {
			rasterId = Long.parseLong(rreq.getNamedToken("rasterId"));
		}

		keyProperties(rreq, serviceName, rasterId);

	}

	private void keyProperties(final RRequest rreq, final String serviceName, final long rasterId) throws IOException, ServletException {

		RUtil.logger().finest("In keyProperties");
		final ImageServiceClient isclient = new ImageServiceClient(serviceName);

		AGSResponse response = null;
		// Both branches use the one-argument createAGSInput; only the path differs, e.g. rasterId
		// 5 gives rasterCatalogItems/5/info/keyProperties.
		if (rasterId == -1) {
			response = isclient.handleRequest("keyProperties", "", rreq.paramsToJson(), ClientAppUtil.createAGSInput(rreq));
		} else {
			response = isclient.handleRequest("rasterCatalogItems/" + rasterId + "/info/keyProperties", "", rreq.paramsToJson(),
					ClientAppUtil.createAGSInput(rreq));
		}

		// A null response, null JSON, or a missing or empty properties field all end in HTTP 500.
		// optString yields an empty string when the key is absent, so the emptiness test also
		// covers absence.
		if (response == null || response.toResponseJson() == null || RUtil.isEmptyString(response.toResponseJson().optString("properties"))) { // this
																																				// is
																																				// an
																																				// HTTPError
			throw new HttpException(500, "Error retrieving keyProperties");
		}

		rreq.jsonBytesResponse(response.toResponseJson().optString("properties").getBytes()); // write
																																																				// back
																																																				// response
																																																				// output

	}
}
