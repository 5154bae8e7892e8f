/*
 * Serves a 3D tiles service. Non-HTML requests for the root "/" get the service description
 * through StaticResourceTemplate, and every other request gets a tile file from the service cache.
 * For a tile, processing information from the client gives the cache directory and storage type,
 * TileReader3D reads the tile, and an ETag answers conditional requests. The bytes are then
 * written with content, caching and encoding headers. The resource path is a field set at
 * construction, and service may rewrite it.
 */
package com.esri.arcgis.rest.handler.tileserver3d;

import com.esri.arcgis.discovery.cache.CacheRandomAccessFile;
import com.esri.arcgis.discovery.cache.Tile;
import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.RView;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.templates.StaticResourceTemplate;
import com.esri.arcgis.rest.handler.util.ClientAppUtil;
import com.esri.arcgis.rest.server.tileserver3d.TileService3dClient;
import com.esri.arcgis.rest.server.util.ClientUtil;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONObject;

public class TileServer3DHandler implements RHandler {
  /**
   * service replaces null or "/" with "tileset.json" for HTML requests, and the new value stays on
   * this instance.
   */
  String tileResource = null;

  public TileServer3DHandler(String tileResource) {
    this.tileResource = tileResource;
  }

  @Override
  public void service(final RRequest rreq) throws IOException, ServletException {

    final String serviceName = rreq.getNamedToken("serviceName");
    final TileService3dClient client = new TileService3dClient(serviceName);

    // An HTML request for the root is served the tileset.json tile itself, so only non-HTML root
    // requests keep "/" and reach tileserver3d.
    if ((tileResource == null) || tileResource.equals("/")) {
      if (rreq.isFormatIn(RFormat.HTML)) {
        tileResource = "tileset.json";
      }
    }

    if ((tileResource != null) && tileResource.equals("/")) {
      tileserver3d(rreq, serviceName, client);
    } else {
      tile(rreq, client);
    }
  }

  private void tileserver3d(RRequest rreq, String serviceName, final TileService3dClient client)
      throws IOException, ServletException {

    RView view = RView.newInstanceWithDefaultJsonUrl(
        ClientAppUtil.clientFilePath("/tileserver3d/tileserver3d.jsp"),
        serviceName + " (3DTilesServer)");

    StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON, RFormat.JSAPI);

    // Without security the template's ETag check receives a null etag.
    if (rreq.isSecurityEnabled()) {
      cfg.etag(client.getServiceETag());
    }

    // The template gets the service description from doResource. For non-JSON formats it hands
    // that description to the view as "serviceInfo", together with the client.
    StaticResourceTemplate rt = new StaticResourceTemplate(cfg) {
      @Override
      protected Map<String, Object> requestAttributes(JSONObject response) {
        return RUtil.toMap("tileService3dClient", client, "serviceInfo", response);
      }

      @Override
      protected JSONObject doResource() {
        return client.TileService3dResource();
      }
    };
    rt.execute();

  }

  public void tile(RRequest rreq, final TileService3dClient client)
      throws ServletException, IOException {
    try {

      HashMap<String, String> processingInformationMap = client.getProcessingInformation();
      String physicalCacheDir = processingInformationMap.get("physicalCacheDir");

      String isDatastore = processingInformationMap.get("isDatastore");

      // Only null or exactly "false" appends the service folders; any other value, such as "true",
      // uses the directory as given.
      if (isDatastore == null || isDatastore.equals("false")) {
        // physicalCacheDir :
        // Example: D:/arcgisserver/directories/arcgiscache
        // Solution: D:/arcgisserver/directories/arcgiscache/serviceName/serviceType

        StringBuilder physicalCacheDirBuilder = new StringBuilder(physicalCacheDir);
        String serviceName = rreq.getNamedToken("serviceName");
        String serviceType = rreq.getNamedToken("serviceType");
        physicalCacheDirBuilder.append("/").append(serviceName).append("/" + serviceType);
        physicalCacheDir = physicalCacheDirBuilder.toString();
      }

      String objectStore = processingInformationMap.get("objectStore");
      CacheRandomAccessFile.CacheRandomAccessFileType cacheRandomAccessFileType = null;
      String connectionString = null;
      // With no object store the connection string stays null, and fromString(null) picks the
      // default type.
      if (!ClientUtil.isEmptyString(objectStore)) {
        connectionString = processingInformationMap.get("connectionString");
        String mediaStorageType = processingInformationMap.get("mediaStorageType");
        cacheRandomAccessFileType = CacheRandomAccessFile.CacheRandomAccessFileType.fromString(mediaStorageType);
      } else {
        // default local cache file type
        cacheRandomAccessFileType = CacheRandomAccessFile.CacheRandomAccessFileType.fromString(null);
      }
      try {
        Tile tile = null;
        try {
          tile = TileReader3D.getExplodedTileDescriptor(tileResource, physicalCacheDir,
              cacheRandomAccessFileType, connectionString);
        } catch (Exception e) {
        }
        // The reader reports every failure as null, so this throw sends a missing tile into the
        // inner catch and a not-found reply.
        if (tile == null) {
          throw new RuntimeException("Tile not found");
        }
        // The ETag is the quoted hex of the last-modified value; for example, 255 gives "ff"
        // before quoting.
        String etagValue = RUtil.getQuotedETag(Long.toHexString(tile.getLastModifiedDateTime()));
        // On a matching ETag the tile is closed here and no body is written.
        if (rreq.etagMatchTiles(etagValue)) {
          tile.close();
          return;
        }
        String contentType = tile.getContentType();
        // The case-insensitive test means "tileset.JSON" also gets the JSON type instead of the
        // tile's own.
        if (tileResource.toLowerCase().endsWith("json")) {
          contentType = "application/json;charset=UTF-8";
        }
        Map<String, Object> headers = new HashMap<String, Object>();
        headers.put("Content-Type", contentType);

        String cacheControl;
        // parseBoolean is true only for "true" in any letter case, so a missing or other value
        // gives max-age=0,must-revalidate. When caching is allowed, serviceMaxAge is appended as
        // given, or one day is used.
        if (Boolean.parseBoolean(processingInformationMap.get("isClientCachingAllowed"))) {
          if (processingInformationMap.get("serviceMaxAge") != null) {
            cacheControl = "max-age=" + processingInformationMap.get("serviceMaxAge");
          } else {
            cacheControl = "max-age=86400"; // in seconds; a day
          }
        } else {
          cacheControl = "max-age=0,must-revalidate";
        }

        headers.put("Cache-Control", cacheControl);
        headers.put("ETag", etagValue);
        RUtil.processOriginHeader(rreq.getRequest(), rreq.getResponse());
        // set the Content-Length
        headers.put("Content-Length", tile.getContentLength());
        if (RUtil.isEmptyString(tile.getContentEncoding()) == false) {
          headers.put("Content-Encoding", tile.getContentEncoding());
        }

        rreq.writeTileResponse(tile, headers);
        ClientAppUtil.trackBandwidthUsage(rreq, tile);
      } catch (Exception e) {
        RUtil.logger().log(Level.FINE, "Tile resource " + " for " + " [" + tileResource + "]"
            + " is not accessible.", e);
        rreq.throwNotFoundHE(true);
      }
    } catch (Exception e) {
      RUtil.logger().log(Level.FINE, "Exception in accessing Tile resource", e);
      rreq.throwNotFoundHE(true);
    }
  }
}
