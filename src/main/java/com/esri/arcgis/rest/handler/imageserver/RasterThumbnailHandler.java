/*
 * Streams the thumbnail image of one catalog raster. service parses the serviceName and rasterId
 * tokens. rasterThumbnail configures an OperationTemplate with no view, whose doOperation fetches
 * rasterCatalogItems/{id}/info/thumbnail. Its handleResponse writes the returned bytes straight to
 * the client with the service's content type. If the service returns an error, handleResponse
 * turns it into request error messages and an HttpException.
 */
package com.esri.arcgis.rest.handler.imageserver;

import com.esri.arcgis.rest.framework.HttpException;
import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.handler.templates.OperationTemplate;
import com.esri.arcgis.rest.handler.util.ClientAppUtil;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.imageserver.ImageServiceClient;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RasterThumbnailHandler implements RHandler {

	public RasterThumbnailHandler() {
	}

	@Override
	public void service(RRequest rreq) throws java.io.IOException, ServletException {
		String serviceName = rreq.getNamedToken("serviceName");
		long rasterId = Long.parseLong(rreq.getNamedToken("rasterId"));
		rasterThumbnail(rreq, serviceName, rasterId);
	}

	private void rasterThumbnail(final RRequest rreq, String serviceName, final long rasterId) throws java.io.IOException, ServletException {
		final ImageServiceClient isclient = new ImageServiceClient(serviceName);
		
		// No view is given; instead, handleResponse writes the response as raw bytes.
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, null);
		cfg.supportedFormats(RFormat.HTML, RFormat.IMAGE);
		cfg.executionErrorMessage("Raster Thumbnail (ID: "+rasterId+") not found");
		cfg.emptyQueryStringAllowed(true);
		
		new OperationTemplate(cfg) {
			@Override
			protected AGSResponse doOperation(JSONObject params) {
				return isclient.handleRequest("rasterCatalogItems/"+rasterId+"/info/thumbnail","", params, ClientAppUtil.createAGSInput(rreq, "image")); 
			}
			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response) {
				// No view is rendered, so there are no attributes to expose.
				return null;
			}
			@Override
			protected void handleResponse(AGSResponse response) throws ServletException, IOException {
				if (response.isErrorResponse()) {
					// Error details are copied onto the request before the exception is thrown, so
					// the fixed message is not the only information kept.
					rreq.toErrorMessages(response.toResponseJson());
					throw new HttpException("Error generating raster thumbnail");
				}
				else {
					JSONObject responseProps = response.getResponseProperties();
					// When the service gives no Content-Type, the bytes are sent as
					// application/octet-stream.
					String contentType =responseProps.optString("Content-Type", "application/octet-stream");
					Map<String,Object> headers = new HashMap<String,Object>();
					headers.put("Content-Type", contentType);
					ClientAppUtil.setCacheControlHeaders(isclient, rreq);
					
					rreq.writeByteArrayResponse(response.getResponse(), headers);
				}
			}
		}.execute();
	}
}
