/*
 * Serves WMTS requests for a cached map service. service rejects any service whose map is not
 * cached with HTTP 400, then sends the "tile" operation to getTile and every other request to
 * getCapabilities. getTile reads the level, row and column held in the fields, so they must be set
 * through the chained setters before service runs. getCapabilities hands the service description
 * and geographic full extent to a capabilities JSP through StaticResourceTemplate, using the
 * service ETag.
 */
package com.esri.client.app.mapserver.wmts;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.app.mapserver.MapTileHandler;
import com.esri.client.app.templates.StaticResourceTemplate;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.mapserver.MapServiceClient;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

public class MapWMTSHandler implements RHandler {

	private String version;
	private String layer;
	private String style;
	private String tileMatrixSet;
	/**
	 * Tile address given to MapTileHandler by getTile; service takes it only from these fields,
	 * not from the request.
	 */
	private int level;
	private long row;
	private long column;	
	private String format;
	
	public String getVersion() {
		return version;
	}

	/**
	 * Each setter returns this so calls chain, e.g. new
	 * MapWMTSHandler().setLevel(3).setRow(5).setColumn(7).
	 */
	public MapWMTSHandler setVersion(String version) {
		this.version = version;
		return this;
	}

	public String getLayer() {
		return layer;
	}

	public MapWMTSHandler setLayer(String layer) {
		this.layer = layer;
		return this;
	}

	public String getStyle() {
		return style;
	}

	public MapWMTSHandler setStyle(String style) {
		this.style = style;
		return this;
	}

	public String getTileMatrixSet() {
		return tileMatrixSet;
	}

	public MapWMTSHandler setTileMatrixSet(String tileMatrixSet) {
		this.tileMatrixSet = tileMatrixSet;
		return this;
	}

	public int getLevel() {
		return level;
	}

	public MapWMTSHandler setLevel(int level) {
		this.level = level;
		return this;
	}

	public long getRow() {
		return row;
	}

	public MapWMTSHandler setRow(long row) {
		this.row = row;
		return this;
	}

	public long getColumn() {
		return column;
	}

	public MapWMTSHandler setColumn(long column) {
		this.column = column;
		return this;
	}
	
	public String getFormat() {
		return format;
	}

	public MapWMTSHandler setFormat(String format) {
		this.format = format;
		return this;
	}

	@Override
	public void service(final RRequest rreq) throws IOException, ServletException {
		String serviceName = rreq.getNamedToken("serviceName");
		final MapServiceClient msclient = new MapServiceClient(serviceName);
		// Both tiles and capabilities depend on the service's cache, so a non-cached service is
		// refused before any dispatch.
		if(!msclient.isMapCached()) {
			rreq.getResponse().sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		if(rreq.isOperation("tile")) {
			getTile(rreq, msclient);
		}
		else {
			getCapabilities(rreq, msclient);
		}
	}

	/**
	 * When the service description has no tileInfo, the method returns without writing to the
	 * response.
	 */
	private void getTile(RRequest rreq, MapServiceClient msclient) throws ServletException, IOException {
		JSONObject serviceInfo = msclient.mapServiceResource();
		JSONObject tileInfo = serviceInfo.optJSONObject("tileInfo");
		if(tileInfo!=null) {
			JSONObject spatialReference = tileInfo.optJSONObject("spatialReference");
			// Proceeds only when a spatialReference exists and carries a wkid or a wkt;
			// {"wkid":3857} passes, while {} or a missing object reaches throwInvalidUrlHE(true).
			if(!(spatialReference==null ||
					(!spatialReference.has("wkid") && !spatialReference.has("wkt") ))) {
				MapTileHandler tileHandler = new MapTileHandler(getLevel(), getRow(), getColumn());
				tileHandler.tile(rreq, msclient);
			}
			else {
				rreq.throwInvalidUrlHE(true);
			}
		}
	}
	

	private void getCapabilities(RRequest rreq, final MapServiceClient msclient) throws ServletException, IOException {
        final JSONObject serviceInfo = msclient.mapServiceResource();
        // A null extent is replaced by an empty JSONObject so the template always receives an
        // object; getGeogFullExtent is called a second time when the first result is non-null.
        final JSONObject geogFullExtent = msclient.getGeogFullExtent()==null?new JSONObject():msclient.getGeogFullExtent();
		String templateJsp = ClientAppUtil.clientFilePath("/wmts/capabilities.jsp");
		RView view = RView.newInstance(templateJsp, "WMTS Capabilities");
        StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
        cfg.etag(msclient.getServiceETag());
        // The same two values are set on the request here and returned again by requestAttributes
        // below.
        rreq.set("serviceInfo", serviceInfo);
        rreq.set("geogFullExtent", geogFullExtent);
        // Final copy of the path so the anonymous template subclass can use it in handleResponse.
        final String _templateJsp = templateJsp;
        new StaticResourceTemplate(cfg) {
            @Override
            protected Map<String,Object> requestAttributes(JSONObject response) {
                return RUtil.toMap("serviceInfo", serviceInfo, "geogFullExtent", geogFullExtent);
            }
            @Override
            protected JSONObject doResource() {
                // No resource is fetched here; handleResponse forwards straight to the
                // capabilities JSP, which reads the request attributes.
                return null;
            }
            @Override
        	protected void handleResponse(JSONObject response) throws ServletException, IOException {
        		rreq.getRequest().getRequestDispatcher(_templateJsp).forward(rreq.getRequest(), rreq.getResponse());
        	}
        }.execute();
	}
	


}
