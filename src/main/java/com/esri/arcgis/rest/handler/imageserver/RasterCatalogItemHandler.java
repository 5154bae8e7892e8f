/*
 * Returns the description of one raster in an image service's catalog as HTML or JSON. service
 * parses the serviceName and rasterId path tokens. rasterCatalogItem wires a view, a service
 * client and an operation config into an anonymous OperationTemplate. Its doOperation queries the
 * catalog item by ID, and its requestAttributes passes the client, the item JSON and the item's
 * extent on to the view.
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

public class RasterCatalogItemHandler implements RHandler {

	public RasterCatalogItemHandler() {
	}

	@Override
	public void service(RRequest rreq) throws java.io.IOException, ServletException {
		String serviceName = rreq.getNamedToken("serviceName");
		// Long.parseLong throws NumberFormatException for a non-numeric or out-of-range rasterId,
		// before any service call is made.
		long rasterId = Long.parseLong(rreq.getNamedToken("rasterId"));
		rasterCatalogItem(rreq, serviceName, rasterId);
	}

	private void rasterCatalogItem(final RRequest rreq, String serviceName, final long rasterId) throws java.io.IOException, ServletException {
		RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/imageserver/rasterCatalogItem.jsp"), "Raster Catalog Item (ID: "+rasterId+")");
		final ImageServiceClient isclient = new ImageServiceClient(serviceName);
		
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		cfg.executionErrorMessage("Raster (ID: "+rasterId+") not found");
		// Parameter gathering is off, and doOperation ignores its params argument, reading the
		// request's parameters directly instead.
		cfg.gatherParams(false);
		
		new OperationTemplate(cfg) {
			@Override
			protected AGSResponse doOperation(JSONObject params) {
				return isclient.handleRequest("rasterCatalogItems/"+rasterId,"", rreq.paramsToJson(), ClientAppUtil.createAGSInput(rreq)); 
			}
			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response) {
				// optJSONObject yields null when the response has no extent object, so the view
				// may receive a null rasterExtent.
				JSONObject extent = response.getResponseProperties().optJSONObject("extent");
				return RUtil.toMap("imageServiceClient", isclient, "rasterCatalogItem", response.toResponseJson(), "rasterExtent", extent);
			}
		}.execute();
	}
}
