/*
 * Produces an image of one catalog raster, returned as HTML, JSON or the image itself. service
 * parses the serviceName and rasterId tokens. rasterImage configures an OperationTemplate with
 * three overrides: paramsCheck validates the parameters and fills in defaults, and doOperation
 * requests the image from the service's rasterCatalogItems/{id}/image resource using those
 * parameters. requestAttributes then passes the client and the response JSON to the view.
 */
package com.esri.arcgis.rest.handler.imageserver;

import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.RView;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.templates.OperationTemplate;
import com.esri.arcgis.rest.handler.util.ClientAppUtil;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.imageserver.ImageServiceClient;
import com.esri.arcgis.rest.server.util.ClientUtil;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

public class RasterImageHandler implements RHandler {

	public RasterImageHandler() {
	}

	@Override
	public void service(RRequest rreq) throws java.io.IOException, ServletException {
		String serviceName = rreq.getNamedToken("serviceName");
		long rasterId = Long.parseLong(rreq.getNamedToken("rasterId"));
		rasterImage(rreq, serviceName, rasterId);
	}

	private void rasterImage(final RRequest rreq, String serviceName, final long rasterId) throws java.io.IOException, ServletException {
		RUtil.logger().finest("In rasterCatalogItem");
		
		RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/imageserver/rasterImage.jsp"), "Raster Image (ID: "+rasterId+")");
		final ImageServiceClient isclient = new ImageServiceClient(serviceName);
		
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON, RFormat.IMAGE);
		cfg.paramsErrorMessage("Unable to generate raster image");
		cfg.executionErrorMessage("Error generate raster image");
		// The image content type is taken from the raw request's format parameter, not from the
		// checked params. Its default, jpgpng, matches the one paramsCheck fills in, so both agree
		// when format is absent.
		cfg.imageContentType(ClientUtil.getImageMimeType(rreq.param("format", "jpgpng")));
		
		new OperationTemplate(cfg) {
			@Override
			protected void paramsCheck(JSONObject params) {
				// A missing bbox is recorded as an error message rather than given a default,
				// unlike size and format below.
				if (!params.has("bbox")) {
					rreq.addErrorMessage("bbox must be specified");
				}				
				if (!params.has("size")) { // default size when none is given
					// For example, a request carrying only bbox goes out with size 400,400 and
					// format jpgpng.
					params.put("size", "400,400");
				}				
				if (!params.has("format")) { // default format when none is given
					params.put("format", "jpgpng");
				}
			}
			@Override
			protected AGSResponse doOperation(JSONObject params) {
				return isclient.handleRequest("rasterCatalogItems/"+rasterId+"/image","", params, ClientAppUtil.createAGSInput(rreq)); 
			}
			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response) {
				return RUtil.toMap("imageServiceClient", isclient, "rasterImageResponse", response.toResponseJson());
			}
		}.execute();
	}
}
