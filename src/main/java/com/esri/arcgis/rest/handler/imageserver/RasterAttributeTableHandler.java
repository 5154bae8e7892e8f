/*
 * Serves the raster attribute table of an image service as HTML or JSON. service reads the
 * serviceName path token and hands it to rasterAttributeTable. That method builds a view, a client
 * for the service, and a static-resource config tagged with the service's ETag, then runs an
 * anonymous template. The template's doResource chooses where the table comes from, and its
 * requestAttributes exposes the client and the resulting JSON to the view.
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

public class RasterAttributeTableHandler implements RHandler {

	public RasterAttributeTableHandler() {
	}

	@Override
	public void service(RRequest rreq) throws java.io.IOException, ServletException {
		String serviceName = rreq.getNamedToken("serviceName");
		rasterAttributeTable(rreq, serviceName);
	}

	private void rasterAttributeTable(final RRequest rreq, String serviceName) throws java.io.IOException, ServletException {
		// The service name goes into the page title, so service "elev" gives "Raster Attribute
		// Table (elev)".
		RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/imageserver/rasterAttributeTable.jsp"), "Raster Attribute Table ("+serviceName+")");
		final ImageServiceClient isclient = new ImageServiceClient(serviceName);
		
		StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		// The ETag comes from the service as a whole, so the response carries the same tag
		// whatever renderingRule is given.
		cfg.etag(isclient.getServiceETag());
		
		new StaticResourceTemplate(cfg) {
			@Override
			protected Map<String, Object> requestAttributes(JSONObject response) {
				return RUtil.toMap("imageServiceClient", isclient, "rasterAttributeTable", response);
			}
			
			@Override
			protected JSONObject doResource() {
				if (RUtil.isEmptyString(rreq.param("renderingRule"))) { // without a renderingRule, use the client's raster attribute table
					return isclient.rasterAttributeTable();
				}
					
				// With a renderingRule, every request parameter is forwarded as JSON to the
				// service's rasterAttributeTable operation, and that operation's answer is
				// returned in its JSON form.
				AGSResponse agsResponse = isclient.handleRequest("rasterAttributeTable","", rreq.paramsToJson(), ClientAppUtil.createAGSInput(rreq, null, false));
				return agsResponse.toResponseJson();
			}
		}.execute();
	}
}
