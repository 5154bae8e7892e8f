/*
 * Serves WMTS requests for a cached image service. service accepts the named service only if it is
 * cached and its tile extension is not a LERC format, then sends the "tile" operation to getTile
 * and every other request to getCapabilities. getTile reads the fields, which must be filled in
 * through the chaining setters before service runs, checks the tile matrix set and style, and
 * passes level, row and column to ImageTileHandler. getCapabilities puts service details on the
 * request and forwards to a capabilities JSP through StaticResourceTemplate.
 */
package com.esri.arcgis.rest.handler.imageserver.wmts;

import com.esri.arcgis.rest.framework.HttpException;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.RView;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.imageserver.ImageTileHandler;
import com.esri.arcgis.rest.handler.templates.StaticResourceTemplate;
import com.esri.arcgis.rest.handler.util.ClientAppUtil;
import com.esri.arcgis.rest.handler.util.SRTransformations;
import com.esri.arcgis.rest.server.imageserver.ImageServiceClient;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

public class ImageWMTSHandler implements RHandler {
	private String version;
	private String layer;
	private String style;
	private String tileMatrixSet;
	/**
	 * Zoom level, handed to ImageTileHandler together with row and column.
	 */
	private int level;
	private long row; // Also known as tile row.
	private long column; // Also known as tile column.
	private String format;

	public String getVersion() {
		return version;
	}

	/**
	 * Each setter returns this, so a caller can chain the calls while filling in one tile request.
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
		// A client is built per request from the serviceName path token.
		ImageServiceClient isclient = new ImageServiceClient(serviceName);
		// An uncached service gets a bare 400 before the operation is looked at, so tile and
		// capabilities requests are refused alike.
		if (!isclient.isCached()) {
			rreq.getResponse().sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		String imageFormat = isclient.getTileImageExtension();
		// The check is a case-insensitive substring match, so "LERC" or "lerc2" both match; a null
		// extension skips the check.
		if (imageFormat != null && imageFormat.toLowerCase().contains("lerc")) {
			HttpException he = new HttpException("WMTS not supported for this image format");
			// This failure is written as a JSON error body, not as an HTTP status like the
			// uncached case.
			RUtil.jsonObjectResponse(RUtil.errorJson(he, rreq), rreq.getRequest(), rreq.getResponse());
			return;
		}

		// No operation, or any operation other than "tile", yields the capabilities document.
		if (rreq.isOperation("tile")) {
			getTile(rreq, isclient);
		} else {
			getCapabilities(rreq, isclient);
		}
	}

	private void getTile(final RRequest rreq, final ImageServiceClient isclient) throws ServletException, IOException {
		JSONObject serviceInfo = isclient.imageServiceResource();
		// With no service resource the method returns without writing a response.
		if (serviceInfo == null) {
			return;
		}
		JSONObject tileInfo = serviceInfo.optJSONObject("tileInfo");
		if (tileInfo != null) {
			JSONObject spatialReference = tileInfo.optJSONObject("spatialReference");
			// The tile spatial reference must carry a wkid or a wkt; otherwise the URL is reported
			// invalid.
			if (spatialReference != null && (spatialReference.has("wkid") || spatialReference.has("wkt"))) {
				// Matrix set must be default028mm, default or GoogleMapsCompatible and style must
				// be default, all compared case-insensitively. For example "googlemapscompatible"
				// with style "Default" passes, while an empty style gets a 400.
				if (RUtil.isEmptyString(getTileMatrixSet())
						|| (!getTileMatrixSet().equalsIgnoreCase("default028mm")
								&& !getTileMatrixSet().equalsIgnoreCase("default")
								&& !getTileMatrixSet().equalsIgnoreCase("GoogleMapsCompatible"))
						|| RUtil.isEmptyString(getStyle()) || !getStyle().equalsIgnoreCase("default")) {
					rreq.getResponse().sendError(HttpServletResponse.SC_BAD_REQUEST);
					return;
				}
				try {
					ImageTileHandler tileHandler = new ImageTileHandler(getLevel(), getRow(), getColumn());
					// Level, row and column come from the fields set before service was called.
					tileHandler.tile(rreq, isclient, null);
				} catch (Exception e) {
					// Any exception from tile creation is reported as an invalid URL, so the
					// underlying cause is not sent to the client.
					rreq.throwInvalidUrlHE(true);
				}//End try/catch
			} else {
				rreq.throwInvalidUrlHE(true);
			}//End if/else
		}//End if
	}

	private void getCapabilities(final RRequest rreq, final ImageServiceClient isclient)
			throws ServletException, IOException {
		JSONObject serviceInfo = isclient.imageServiceResource();
		// A missing geographic extent becomes an empty JSON object, so the template always
		// receives a non-null value.
		final JSONObject geogFullExtent = isclient.getGeogFullExtent() == null ? new JSONObject()
				: isclient.getGeogFullExtent();

		final String templateJsp = ClientAppUtil.clientFilePath("/wmts/capabilities.jsp");
		RView view = RView.newInstance(templateJsp, "WMTS Capabilities");
		StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
		cfg.etag(isclient.getServiceETag());
		rreq.set("serviceInfo", serviceInfo);
		rreq.set("geogFullExtent", geogFullExtent);
		rreq.set("wmtsScaleFactor", isclient.getWMTSScaleFactor());
		// The cache's own spatial reference type wins; only when it is empty is the type derived
		// from the service's spatialReference.
		String srType = isclient.getCacheSpatialReferenceType();
		if (RUtil.isEmptyString(srType)) {
			JSONObject sr = serviceInfo.optJSONObject("spatialReference");
			srType = SRTransformations.getSpatialReferenceType(sr);
		}//End if
		rreq.set("spatialReferenceType", srType);
		// doResource returns null because the data is already on the request; handleResponse
		// forwards straight to the JSP, and requestAttributes hands over serviceInfo and
		// geogFullExtent again.
		new StaticResourceTemplate(cfg) {
			@Override
			protected Map<String, Object> requestAttributes(JSONObject response) {
				return RUtil.toMap("serviceInfo", serviceInfo, "geogFullExtent", geogFullExtent);
			}//End requestAttributes

			@Override
			protected JSONObject doResource() {
				return null;
			}//End doResource

			@Override
			protected void handleResponse(JSONObject response) throws ServletException, IOException {
				rreq.getRequest().getRequestDispatcher(templateJsp).forward(rreq.getRequest(), rreq.getResponse());
			}//End handleResponse
		}.execute();
	}
}
