/*
 * Serves WMTS requests for a cached image service. service reads the serviceName token, rejects a
 * service that is not cached with HTTP 400, and then sends the "tile" operation to getTile and
 * every other operation to getCapabilities. getTile builds its tile from the level, row and column
 * fields, so these must be set through the chained setters before service runs. getCapabilities
 * collects the service JSON and its geographic extent, and forwards to the capabilities JSP
 * through a StaticResourceTemplate that carries the service ETag.
 */
package com.esri.client.app.imageserver.wmts;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.app.imageserver.ImageTileHandler;
import com.esri.client.app.templates.StaticResourceTemplate;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.imageserver.ImageServiceClient;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

/**
 * The centralized route to handle all WMTS requests.
 */
public class ImageWMTSHandler implements RHandler {
	
	private String version;
	private String layer;
	private String style;
	private String tileMatrixSet;
	/**
	 * Together with row and column, this is passed to ImageTileHandler in getTile; if it is never
	 * set, it keeps its default of 0.
	 */
	private int level;
	private long row;
	private long column;
	private String format;

	public String getVersion() {
		return version;
	}
	/**
	 * Each setter returns this, so the fields can be filled in one chained expression.
	 */
	public ImageWMTSHandler setVersion(String version) {
		this.version = version;
		return this;
	}
	public String getLayer() {
		return layer;
	}
	public ImageWMTSHandler setLayer(String layer) {
		this.layer = layer;
		return this;
	}
	public String getStyle() {
		return style;
	}
	public ImageWMTSHandler setStyle(String style) {
		this.style = style;
		return this;
	}
	public String getTileMatrixSet() {
		return tileMatrixSet;
	}
	public ImageWMTSHandler setTileMatrixSet(String tileMatrixSet) {
		this.tileMatrixSet = tileMatrixSet;
		return this;
	}
	public int getLevel() {
		return level;
	}
	public ImageWMTSHandler setLevel(int level) {
		this.level = level;
		return this;
	}
	public long getRow() {
		return row;
	}
	public ImageWMTSHandler setRow(long row) {
		this.row = row;
		return this;
	}
	public long getColumn() {
		return column;
	}
	public ImageWMTSHandler setColumn(long column) {
		this.column = column;
		return this;
	}
	public String getFormat() {
		return format;
	}
	public ImageWMTSHandler setFormat(String format) {
		this.format = format;
		return this;
	}
	
	
	@Override
	public void service(RRequest rreq) throws IOException, ServletException {
		
		String serviceName = rreq.getNamedToken("serviceName");
		
		ImageServiceClient isclient = new ImageServiceClient(serviceName);
		// The cache check comes before dispatch, so neither getTile nor getCapabilities runs for a
		// service that is not cached.
		if (!isclient.isCached()) {
			rreq.getResponse().sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		
		// Any operation name other than "tile", including none at all, produces the capabilities
		// document.
		if (rreq.isOperation("tile")) {
			getTile(rreq, isclient);
		} else {
			getCapabilities(rreq, isclient);
		}
	}
	
	// Handle the GetTile operation
	private void getTile(RRequest rreq, ImageServiceClient isclient) throws ServletException, IOException {
		final JSONObject serviceInfo = isclient.imageServiceResource();
		JSONObject tileInfo = serviceInfo.optJSONObject("tileInfo");
		// When the service JSON has no tileInfo object, the method returns without writing a
		// response here.
		if (tileInfo != null) {
			JSONObject spatialReference = tileInfo.optJSONObject("spatialReference");
			// A tile is produced only when the tiling spatial reference has a wkid or a wkt;
			// otherwise the URL is rejected through throwInvalidUrlHE(true).
			if (spatialReference != null && (spatialReference.has("wkid") || spatialReference.has("wkt"))) {
				ImageTileHandler tileHandler = new ImageTileHandler(getLevel(), getRow(), getColumn());
				tileHandler.tile(rreq, isclient);
			} else {
				rreq.throwInvalidUrlHE(true);
			}
		}
	}
	
	/* Get the GetCapabilities document.  Gather service info and run the GetCapabilities
	 * template. */
	private void getCapabilities(RRequest rreq, final ImageServiceClient isclient) 
			throws ServletException, IOException {
		final JSONObject serviceInfo = isclient.imageServiceResource();
		// A null extent is replaced with an empty JSONObject, so the template always gets an
		// object under geogFullExtent.
		final JSONObject geogFullExtent = isclient.getGeogFullExtent() == null ? new JSONObject()
				: isclient.getGeogFullExtent();
		final String templateJsp = ClientAppUtil.clientFilePath("/wmts/capabilities.jsp");
		
		RView view = RView.newInstance(templateJsp, "WMTS Capabilities");
		StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
		cfg.etag(isclient.getServiceETag());
		
		// The same two objects are put on the request here and are also returned from
		// requestAttributes below.
		rreq.set("serviceInfo", serviceInfo);
		rreq.set("geogFullExtent", geogFullExtent);
		
		new StaticResourceTemplate(cfg) {

			@Override
			protected Map<String, Object> requestAttributes(JSONObject response) {
				return RUtil.toMap("serviceInfo", serviceInfo, "geogFullExtent", geogFullExtent);
			}

			@Override
			protected JSONObject doResource() {
				// All the data is gathered before the template runs, so there is no resource to
				// fetch; handleResponse forwards straight to the JSP.
				return null;
			}

			@Override
			protected void handleResponse(JSONObject response) throws ServletException, IOException {
				rreq.getRequest().getRequestDispatcher(templateJsp)
					.forward(rreq.getRequest(), rreq.getResponse());
			}
			
		}.execute();
		
	}
	
}
