/*
 * Serves WMTS requests for a cached map service. service answers 400 when the service is not
 * cached; otherwise it sends the "tile" operation to getTile and every other operation to
 * getCapabilities. The fields hold the parsed tile request and must be filled through the chained
 * setters before service runs, because getTile reads them through the getters. Tiles come from
 * MapTileHandler, and capabilities are rendered by forwarding to a JSP with the service
 * description stored as request attributes.
 */
package com.esri.arcgis.rest.handler.mapserver.wmts;

import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.RView;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.mapserver.MapTileHandler;
import com.esri.arcgis.rest.handler.templates.StaticResourceTemplate;
import com.esri.arcgis.rest.handler.util.ClientAppUtil;
import com.esri.arcgis.rest.handler.util.SRTransformations;
import com.esri.arcgis.rest.server.mapserver.MapServiceClient;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

public class MapWMTSHandler implements RHandler {

  /**
   * Request values set from outside the handler; only tileMatrixSet and style are checked, by
   * name, in getTile. Level, row and column stay 0 if never set.
   */
  private String version;
  private String layer;
  private String style;
  private String tileMatrixSet;
  private int    level;
  private long   row;
  private long   column;
  private String	format;
  
  public String getVersion() {
    return version;
  }

  /**
   * Each setter returns this, so a caller can chain them, e.g. new
   * MapWMTSHandler().setLevel(3).setRow(5).setColumn(2).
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

  public void service(RRequest rreq) throws IOException, ServletException {

    String serviceName = rreq.getNamedToken("serviceName");
    MapServiceClient msclient = new MapServiceClient(serviceName);
    // Only cached services have tiles to serve, so tile and capabilities requests both stop here
    // with 400 otherwise.
    if(!msclient.isMapCached()) {
      rreq.getResponse().sendError(HttpServletResponse.SC_BAD_REQUEST);
      return;
    }
    if (rreq.isOperation("tile")) {
      getTile(rreq, msclient);
    }
    else {
    	getCapabilities(rreq, msclient);
    }
  }
  
  /**
   * Checks the request in stages: the service must describe a tile scheme, and that scheme's
   * spatial reference must carry a wkid or wkt. Finally the matrix set and style must be accepted
   * names. A spatial reference without an identifier raises the invalid-URL error, while an
   * unaccepted matrix set or style gets 400.
   */
  private void getTile(RRequest rreq, MapServiceClient msclient) throws ServletException, IOException {
    JSONObject serviceInfo = msclient.mapServiceResource();
    JSONObject tileInfo = serviceInfo.optJSONObject("tileInfo");
    if (tileInfo != null) {
      JSONObject spatialReference = tileInfo.optJSONObject("spatialReference");
      if (spatialReference != null && (spatialReference.has("wkid") || spatialReference.has("wkt"))) {
        // Matching ignores case: tileMatrixSet "DEFAULT028MM" with style "Default" passes. Style
        // "dark" or an empty matrix set falls through to the 400 below.
        if (!RUtil.isEmptyString(getTileMatrixSet()) && 
            (getTileMatrixSet().equalsIgnoreCase("default028mm") || 
             getTileMatrixSet().equalsIgnoreCase("default") ||
             getTileMatrixSet().equalsIgnoreCase("GoogleMapsCompatible")) &&
            !RUtil.isEmptyString(getStyle()) && getStyle().equalsIgnoreCase("default")) {
          try {
            MapTileHandler tileHandler = new MapTileHandler(getLevel(), getRow(), getColumn());
            tileHandler.tile(rreq, msclient);
          } catch (Exception e) {
            rreq.throwInvalidUrlHE(true);
          }
          return;
        }
        rreq.getResponse().sendError(HttpServletResponse.SC_BAD_REQUEST);
      }
      else {
        rreq.throwInvalidUrlHE(true);  
      }
    }
  }
  
  
  private void getCapabilities(RRequest rreq, MapServiceClient msclient)  throws ServletException, IOException {
    JSONObject serviceInfo = msclient.mapServiceResource();
    // Falls back to an empty object so the template always receives a JSON value for the
    // geographic extent.
    JSONObject geogFullExtent = (msclient.getGeogFullExtent() == null) ? new JSONObject() : msclient.getGeogFullExtent();
    final String templateJsp = ClientAppUtil.clientFilePath("/wmts/capabilities.jsp");
    RView view = RView.newInstance(templateJsp, "WMTS Capabilities");
    StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
    cfg.etag(msclient.getServiceETag());
    rreq.set("serviceInfo", serviceInfo);
    rreq.set("geogFullExtent", geogFullExtent);
    rreq.set("wmtsScaleFactor", msclient.getWMTSScaleFactor());
    // The cache's own spatial reference type wins; only when it is empty is the type derived from
    // the service's spatialReference.
    String srType = msclient.getCacheSpatialReferenceType();
    if (RUtil.isEmptyString(srType)) {
	    JSONObject sr = serviceInfo.optJSONObject("spatialReference");
	    srType = SRTransformations.getSpatialReferenceType(sr);
    }
    rreq.set("spatialReferenceType", srType);
    // doResource returns null because all data was gathered above. handleResponse forwards
    // straight to the capabilities JSP, which reads the attributes set on the request.
    new StaticResourceTemplate(cfg) {
      protected Map<String, Object> requestAttributes(JSONObject response) {
        return RUtil.toMap("serviceInfo", serviceInfo, "geogFullExtent", geogFullExtent);
      }
      protected JSONObject doResource() {
        return null;
      }
      protected void handleResponse(JSONObject response) throws ServletException, IOException {
        rreq.getRequest().getRequestDispatcher(templateJsp).forward(rreq.getRequest(), rreq.getResponse());
      }
    }.execute();
  }
}
