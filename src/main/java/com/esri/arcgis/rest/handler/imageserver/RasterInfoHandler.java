/*
 * Returns the info resource of one catalog raster as HTML or JSON. service parses the serviceName
 * and rasterId tokens. rasterInfo configures an OperationTemplate whose doOperation requests
 * rasterCatalogItems/{id}/info from the service with the params it is given. Its requestAttributes
 * hands the client and the response JSON to the view.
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

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

public class RasterInfoHandler implements RHandler {

	public RasterInfoHandler() {
	}

	@Override
	public void service(RRequest rreq) throws java.io.IOException, ServletException {
		String serviceName = rreq.getNamedToken("serviceName");
		// A non-numeric rasterId makes Long.parseLong throw NumberFormatException before the view
		// or client is built.
		long rasterId = Long.parseLong(rreq.getNamedToken("rasterId"));
		
		rasterInfo(rreq, serviceName, rasterId);
	}

	private void rasterInfo(final RRequest rreq, String serviceName, final long rasterId) throws java.io.IOException, ServletException {
		
		RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/imageserver/rasterInfo.jsp"), "Raster Info (ID: "+rasterId+")");
		final ImageServiceClient isclient = new ImageServiceClient(serviceName);
		
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		cfg.executionErrorMessage("Raster Info (ID: "+rasterId+") not found");
		// Allowing an empty query string lets the info be requested with no parameters at all.
		cfg.emptyQueryStringAllowed(true);
		
		new OperationTemplate(cfg) {
			@Override
			protected AGSResponse doOperation(JSONObject params) {
				// Unlike the catalog item handler, this forwards the params handed in by the
				// template, not the raw request parameters.
				return isclient.handleRequest("rasterCatalogItems/"+rasterId+"/info","", params, ClientAppUtil.createAGSInput(rreq)); 
			}
			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response) {
				return RUtil.toMap("imageServiceClient", isclient, "rasterInfo", response.toResponseJson());
			}
		}.execute();
	}
}
