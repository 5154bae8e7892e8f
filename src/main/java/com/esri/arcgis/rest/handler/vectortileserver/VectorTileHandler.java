/*
 * Serves a vector tile service over REST. service routes each request by its resource and
 * operation to a description page, a tile map, or a single tile or cache file. Tile and tile-map
 * requests first read the service's processing information to work out the cache directory,
 * storage format and object-store access. They then read from the cache and write the bytes with
 * Content-Type, Cache-Control, ETag and Content-Length headers. When a compact tile is missing,
 * reSampleVectorTile walks to coarser levels and clips an ancestor, setting the resampled field so
 * tile leaves off the gzip Content-Encoding header. Failures are logged at FINE and end in a
 * not-found response.
 */
package com.esri.arcgis.rest.handler.vectortileserver;

import com.esri.arcgis.discovery.cache.CacheRandomAccessFile;
import com.esri.arcgis.discovery.cache.Tile;
import com.esri.arcgis.discovery.cache.TileMap;
import com.esri.arcgis.rest.framework.HttpException;
import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.RView;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.mapserver.TileReader;
import com.esri.arcgis.rest.handler.templates.StaticResourceTemplate;
import com.esri.arcgis.rest.handler.util.AuditUtil;
import com.esri.arcgis.rest.handler.util.ClientAppUtil;
import com.esri.arcgis.rest.handler.util.RequestUtil;
import com.esri.arcgis.rest.server.VectorTileServer.VectorTileServiceClient;
import com.esri.arcgis.rest.server.util.ClientUtil;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class VectorTileHandler implements RHandler {
  String tileResource = null;
  /**
   * Level, row and column of the requested tile. A value of -1 marks a request that names a
   * resource path instead of a tile address. That sends VectorTileReader down its exploded-file
   * path and skips the compact-only gzip header in tile.
   */
  private int level = -1;
  private long row = -1;
  private long col = -1;
  /**
   * Tile-map extent handed to TileReader.getTileMap; the constructors that do not take width and
   * height leave both at zero.
   */
  private short width;
  private short height;
  private static String IMAGE_PNG_CONTENTTYPE = "image/png";
  /**
   * Set by reSampleVectorTile when it returns clipped content; tile reads it afterwards to keep
   * the gzip Content-Encoding header off those bytes.
   */
  private boolean resampled = false;

  public VectorTileHandler(String tileResource) {
    this.tileResource = tileResource;
  }

  public VectorTileHandler(String tileResource, int level, long row, long col) {
    this.tileResource = tileResource;
    this.level = level;
    this.row = row;
    this.col = col;
  }

  public VectorTileHandler(String tileResource, int level, long row, long col, short width, short height) {
    this(tileResource, level, row, col);
    this.width = width;
    this.height = height;
  }

  @Override
  public void service(RRequest rreq) throws IOException, ServletException {
    String serviceName = rreq.getNamedToken("serviceName");
    VectorTileServiceClient client = new VectorTileServiceClient(serviceName);

    // A resource of exactly "/" is the service root, and the tilemap operation goes to tileMap.
    // Every other request is treated as a tile or file inside the cache.
    if (tileResource != null && tileResource.equals("/"))
      vectortileserver(rreq, serviceName, client);
    else if (rreq.isOperation("tilemap"))
      tileMap(rreq, client);
    else
      tile(rreq, client);
  }

  /**
   * Renders the service description as HTML, JSON or JSAPI through StaticResourceTemplate, with
   * the JSON taken from client.vectorTileServiceResource. It then records an audit access event
   * for the request.
   */
  private void vectortileserver(final RRequest rreq, final String serviceName,
      final VectorTileServiceClient client) throws IOException, ServletException {
    //build models for templates
    RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath(
        "/vectortileserver/vectortileserver.jsp"), serviceName + " (VectorTileServer)");
    StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON, RFormat.JSAPI);

    // The service ETag is attached only when security is enabled.
    if (rreq.isSecurityEnabled())
      cfg.etag(client.getServiceETag());

    new StaticResourceTemplate(cfg) {
      @Override
      protected Map<String, Object> requestAttributes(JSONObject response) {
        return RUtil.toMap(
            "vectorTileServiceClient", client,
            "serviceInfo", response
        );
      }

      @Override
      protected JSONObject doResource() {
        return client.vectorTileServiceResource();
      }

      @Override
      protected void handleOtherResponse(JSONObject response) throws ServletException, IOException {
        // Only formats the template does not render itself reach this method, and every one of
        // them is forwarded to the JSAPI page.
        switch (rreq.getFormat()) {
          default:
            rreq.getRequest().getRequestDispatcher(ClientAppUtil.clientFilePath("/vectortileserver/vectortileserverJSAPI.jsp")).forward(rreq.getRequest(), rreq.getResponse());
        }
      }
    }.execute();

    //log access after the request is processed
    HttpServletRequest request = rreq.getRequest();
    // The audit event runs after execute returns, so it is logged only when rendering did not
    // throw. The user agent stays null when there is no servlet request.
    String username = rreq.getUserName();
    String version = String.format("ArcGIS for Server %s", "12.0");
    String userAgent = null;
    if (request != null)
      userAgent = RequestUtil.getHeaderIgnoreCase("User-Agent", request);
    AuditUtil.logServiceAccessEvent(request, version, username, userAgent);
  }

  /**
   * Resolves the cache location, reads the requested tile (falling back to a resampled coarser
   * tile) and answers a matching ETag without writing a body. Otherwise it streams the tile with
   * caching headers; any failure becomes a not-found response.
   */
  public void tile(RRequest rreq, VectorTileServiceClient client) throws ServletException, IOException {
    try {
      HashMap<String, String> processingInformationMap = client.getProcessingInformation();
      String tileImageExtension = processingInformationMap.get("tileImageExtension");

      String physicalCacheDir = processingInformationMap.get("physicalCacheDir");

      String cacheFormat = processingInformationMap.get("cacheFormat");

      String serviceMaxAge = processingInformationMap.get("serviceMaxAge");

      TileReader.StorageMode storageMode = TileReader.StorageMode.fromString(cacheFormat);
      boolean isCompactV2 = true;
      // Only COMPACT_V2 storage reads tiles from bundles by level, row and column; any other
      // format uses the exploded file path.
      if (storageMode != TileReader.StorageMode.COMPACT_V2) {
        isCompactV2 = false;
      }

      String styleVersion = processingInformationMap.get("styleVersion");

      String tileCompression = processingInformationMap.get("tileCompression");

      String isDatastore = processingInformationMap.get("isDatastore");

      // Unless the cache lives in a datastore, the service's own folder is appended. For example,
      // "/c" for service Roads of type VectorTileServer becomes
      // "/c/VectorCache/Roads/VectorTileServer".
      if (isDatastore == null || isDatastore.equals("false")) {
        StringBuilder physicalCacheDirBuilder = new StringBuilder(physicalCacheDir);
        String serviceName = rreq.getNamedToken("serviceName");
        String serviceType = rreq.getNamedToken("serviceType");
        physicalCacheDirBuilder.append("/VectorCache").append("/").append(serviceName).append("/" + serviceType);
        physicalCacheDir = physicalCacheDirBuilder.toString();
      }

      String objectStore = processingInformationMap.get("objectStore");

      CacheRandomAccessFile.CacheRandomAccessFileType cacheRandomAccessFileType = null;
      String connectionString = null;
      // With an object store configured, its connection string and media storage type decide how
      // cache files are opened. Otherwise the type comes from fromString(null) with no connection
      // string.
      if (!ClientUtil.isEmptyString(objectStore)) {
        connectionString = processingInformationMap.get("connectionString");
        String mediaStorageType = processingInformationMap.get("mediaStorageType");
        cacheRandomAccessFileType = CacheRandomAccessFile.CacheRandomAccessFileType.fromString(mediaStorageType);
      } else {
        cacheRandomAccessFileType = CacheRandomAccessFile.CacheRandomAccessFileType.fromString(null);
      }

      try {
        Tile tile = null;

        try {
          tile = VectorTileReader.getTileDescriptor(tileResource, physicalCacheDir, "", isCompactV2, "tile", cacheRandomAccessFileType, connectionString, level, row, col, tileImageExtension);
        } catch (Exception e) {
          // getCompactTileDescriptor turns every failure, a missing tile included, into a
          // RuntimeException, so that case falls back to resampling. Checked exceptions go on to
          // the catch below.
          if (e instanceof RuntimeException)
            tile = reSampleVectorTile(tileResource, physicalCacheDir, "", isCompactV2, "tile", cacheRandomAccessFileType, connectionString, level, row, col, tileImageExtension);
          else throw e;
        }

        // The exploded path returns null instead of throwing, and so does resampling when no
        // ancestor exists; both end here as not found.
        if (tile == null)
          throw new RuntimeException("Tile not found");

        // The ETag is the quoted hex of the tile's last-modified time. A resampled tile is stamped
        // with the current time, so it gets a fresh ETag each time it is built.
        String etagValue = RUtil.getQuotedETag(Long.toHexString(tile.getLastModifiedDateTime()));
        if (rreq.etagMatchTiles(etagValue)) {
          // The tile is closed here because nothing will read it once the client's ETag matched.
          tile.close();
          return;
        }

        //set ContentType Header
        String contentType = "application/octet-stream";

        // The content type follows the resource name. A name ending in json or containing tilemap
        // gets JSON, one ending in png gets image/png, and anything else, such as a .pbf tile,
        // stays application/octet-stream.
        if (tileResource.toLowerCase().endsWith("json"))
          contentType = "application/json;charset=UTF-8";
        else if (tileResource.toLowerCase().endsWith("png"))
          contentType = IMAGE_PNG_CONTENTTYPE;
        else if (tileResource.toLowerCase().contains("tilemap"))
          contentType = "application/json;charset=UTF-8";

        Map<String, Object> headers = new HashMap<String, Object>();
        headers.put("Content-Type", contentType);
        //Cache-Control
        String cacheControl = (Boolean.parseBoolean(processingInformationMap.get("isClientCachingAllowed")))
            ? (processingInformationMap.get("serviceMaxAge") != null ? "max-age=" + processingInformationMap.get("serviceMaxAge") : "max-age=86400") : "max-age=0,must-revalidate";
        // If isClientCachingAllowed parses as true, the max age is serviceMaxAge, or 86400 seconds
        // when that is unset. Any other value, null included, yields max-age=0,must-revalidate.
        headers.put("Cache-Control", cacheControl);
        headers.put("ETag", etagValue);

        // Glyph files under a fonts/ path ending in pbf are marked gzip only when styleVersion is
        // exactly "7". The match ignores case, so ".../Fonts/0-255.pbf" qualifies.
        if (tileResource != null && tileResource.matches("^(?i).*(fonts/).*.pbf") && styleVersion != null && styleVersion.equals("7"))
          headers.put("Content-Encoding", "gzip");

        RUtil.processOriginHeader(rreq.getRequest(), rreq.getResponse());

        // For a tile addressed by level in a COMPACT_V2 cache, the gzip header follows
        // tileCompression, but it is left off when the bytes came from reSampleVectorTile. Both
        // branches send the tile's own content length.
        if (level != -1 && storageMode == TileReader.StorageMode.COMPACT_V2) {
          headers.put("Content-Length", tile.getContentLength());
          if (!resampled && tileCompression != null && tileCompression.equalsIgnoreCase("gzip"))
            headers.put("Content-Encoding", "gzip");
          rreq.writeTileResponse(tile, headers);
        } else {
          headers.put("Content-Length", tile.getContentLength());
          rreq.writeTileResponse(tile, headers);
        }

        // Bandwidth is tracked only after the response was written without an exception.
        ClientAppUtil.trackBandwidthUsage(rreq, tile);
      } catch (Exception e) {
        RUtil.logger().log(Level.FINE, "Tile resource  for  [" + tileResource + "] is not accessible.", e);
        // Any failure reading or writing the tile is logged at FINE and reported as not found.
        rreq.throwNotFoundHE(true);
      }
    } catch (Exception e) {
      RUtil.logger().log(Level.FINE, "Exception in accessing Tile resource", e);
      rreq.throwNotFoundHE(true);
    }
  }

  /**
   * Builds a tile map for the requested level, row, column, width and height and returns it as
   * JSON, with an ETag taken from the JSON text's hash. An invalid map yields a 422 error body; a
   * null map or any non-HTTP failure yields not found.
   */
  public void tileMap(RRequest rreq, VectorTileServiceClient client) throws ServletException, IOException {
    try {
      HashMap<String, String> processingInformationMap = client.getProcessingInformation();
      String tileImageExtension = processingInformationMap.get("tileImageExtension");
      String physicalCacheDir = processingInformationMap.get("physicalCacheDir");
      String cacheFormat = processingInformationMap.get("cacheFormat");
      String serviceMaxAge = processingInformationMap.get("serviceMaxAge");

      TileReader.StorageMode storageMode = TileReader.StorageMode.fromString(cacheFormat);

      String styleVersion = processingInformationMap.get("styleVersion");

      String tileCompression = processingInformationMap.get("tileCompression");

      String isDatastore = processingInformationMap.get("isDatastore");

      if (isDatastore == null || isDatastore.equals("false")) {
        StringBuilder physicalCacheDirBuilder = new StringBuilder(physicalCacheDir);
        String serviceName = rreq.getNamedToken("serviceName");
        String serviceType = rreq.getNamedToken("serviceType");
        physicalCacheDirBuilder.append("/VectorCache").append("/").append(serviceName).append("/" + serviceType);
        physicalCacheDir = physicalCacheDirBuilder.toString();
      }

      String objectStore = processingInformationMap.get("objectStore");

      CacheRandomAccessFile.CacheRandomAccessFileType cacheRandomAccessFileType = null;
      String connectionString = null;
      if (!ClientUtil.isEmptyString(objectStore)) {
        connectionString = processingInformationMap.get("connectionString");
        String mediaStorageType = processingInformationMap.get("mediaStorageType");
        cacheRandomAccessFileType = CacheRandomAccessFile.CacheRandomAccessFileType.fromString(mediaStorageType);
      } else {
        cacheRandomAccessFileType = CacheRandomAccessFile.CacheRandomAccessFileType.fromString(null);
      }
      // Unlike tile, the storage mode is passed straight through, and width and height bound the
      // extent of the map.
      TileMap tilemap = TileReader.getTileMap(physicalCacheDir, "", "tile", level, row, col, width, height, tileImageExtension, storageMode, cacheRandomAccessFileType, connectionString);

      if (tilemap != null) {
        String data = tilemap.toJsonString();
        // The ETag hashes the JSON text, so an unchanged tile map yields the same ETag across
        // requests.
        String etagValue = RUtil.getQuotedETag(Integer.toHexString(data.hashCode()));
        //If it matches, no need to send anything.
        if (rreq.etagMatchTiles(etagValue)) {
          return;
        }
        // The ETag check runs first, so a client with a matching ETag is answered before validity
        // is checked. Otherwise an invalid map produces a JSON error with status 422.
        if (!tilemap.isValid()) {
          HttpException he = new HttpException(422, "Tiles not present");
          RUtil.jsonObjectResponse(RUtil.errorJson(he, rreq), rreq.getRequest(), rreq.getResponse());
          return;
        }

        byte[] tileMapBytes = data.getBytes();
        Map<String, Object> headers = new HashMap<String, Object>();
        //set ContentType Header
        headers.put("Content-Type", "application/json;charset=UTF-8");
        //Cache-Control
        String cacheControl = (Boolean.parseBoolean(processingInformationMap.get("isClientCachingAllowed")))
            ? (processingInformationMap.get("serviceMaxAge") != null ? "max-age=" + processingInformationMap.get("serviceMaxAge") : "max-age=86400") : "max-age=0,must-revalidate";
        headers.put("Cache-Control", cacheControl);
        headers.put("ETag", etagValue);
        // Content-Length is the byte count of the encoded JSON, which differs from the string
        // length once the text holds non-ASCII characters.
        headers.put("Content-Length", tileMapBytes.length);
        rreq.writeByteArrayResponse(tileMapBytes, headers);
        return;
      }
    } catch (Exception e) {
      RUtil.logger().log(Level.FINE, "Exception in getting TileMap", e);
      RUtil.logger().log(Level.FINE, "Error in getting TileMap", new Object[]{level, row, col});
      // HTTP errors raised inside, including those from the response helpers, keep their own
      // status; anything else becomes not found.
      if (e instanceof HttpException)
        throw (HttpException) e;

      rreq.throwNotFoundHE(true);
    }

    // Reached only when getTileMap returned null.
    rreq.throwNotFoundHE(true);
  }

  /**
   * Finds the nearest coarser tile that exists and clips it down to this.level/row/col. Returns
   * null when no ancestor exists, and the tile unclipped when it is found at the requested level itself.
   */
  private Tile reSampleVectorTile(String tileResource, String basePath, String mapName, boolean isCompactV2, String layer, CacheRandomAccessFile.CacheRandomAccessFileType cacheRandomAccessFileType,
                                  String connectionString, int level, long row, long col, String tileImageExtension) throws Exception {
    //Walk up to coarser levels until an existing tile is found
    boolean lresample = true;
    // The search starts at the level parameter, but the clipping below targets this.level,
    // this.row and this.col, which tile passes as the same values.
    int t_level = level;
    long t_row = row;
    long t_col = col;
    long clippedContentLength = 0;
    Tile tile = null;
    InputStream vectorTileStream = null;

    // Each step halves row and column, since a parent covers a 2x2 block of children. For example,
    // level 5 row 10 col 7 tries level 4 row 5 col 3, then level 3 row 2 col 1.
    do {
      try {
        tile = VectorTileReader.getTileDescriptor(tileResource, basePath, "", isCompactV2, "tile", cacheRandomAccessFileType, connectionString, t_level, t_row, t_col, tileImageExtension);
      } catch (Exception e) {
        // A failed read counts as a miss. tile stays null here because the loop only continues
        // while it is null.
        ;
      }

      if (tile != null)
        lresample = false;
      else {
        // After a miss at level 0 the loop stops with tile still null, so the method returns null.
        if (t_level == 0)
          lresample = false;

        t_level--;
        t_row = (t_row) / 2;
        t_col = t_col / 2;
      }
    } while (lresample);

    // A tile found at the requested level itself is returned as read, without clipping and without
    // setting resampled.
    if (tile != null && t_level != this.level) {

      byte[] clippedContent = null;

      try {
        // Ancestors larger than ResampleVectorTile.RESAMPLE_TILE_LIMIT are refused with a
        // RuntimeException, which tile reports as not found.
        if (tile.getContentLength() > ResampleVectorTile.RESAMPLE_TILE_LIMIT) {
          tile.close();
          throw new RuntimeException("Tile not found");
        }
        // The whole ancestor is buffered, which closes it, and is then read through
        // GZIPInputStream, so the stored tile must be gzip-compressed.
        ByteArrayOutputStream bos = getByteArrayOutputStreamFromTile(tile);
        vectorTileStream = new ByteArrayInputStream(bos.toByteArray());

        ResampleVectorTile resampleVT = new ResampleVectorTile((short) this.level, this.row, this.col, (short) t_level, t_row, t_col, (short) -1, (short) -1, (short) -1, (short) -1);

        clippedContent = resampleVT.resampleVectorTile(new GZIPInputStream(vectorTileStream));
        clippedContentLength = clippedContent.length;
      } finally {
        IOUtils.closeQuietly(vectorTileStream);
      }

      // An empty clipped result still yields a readable zero-length tile instead of null.
      vectorTileStream = (clippedContentLength == 0) ? new ByteArrayInputStream(new byte[0]) : new ByteArrayInputStream(clippedContent);

      resampled = true;
      // The new tile carries the current time as its last-modified value, which tile turns into
      // its ETag.
      return new Tile(vectorTileStream, "application/octet-stream", clippedContentLength, System.currentTimeMillis());
    }

    return tile;
  }

  /**
   * Copies the tile's bytes into memory in 8192-byte reads until read returns a negative count. It
   * closes the tile in the finally block, so the caller cannot read the tile again afterwards.
   */
  private ByteArrayOutputStream getByteArrayOutputStreamFromTile(Tile tile) throws IOException {
    if (tile == null) {
      throw new NullPointerException("tile");
    }
    byte[] buffer = null;
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    try {
      int bufferSize = 8192;
      buffer = new byte[bufferSize];
      int bytesRead;
      while ((bytesRead = tile.read(buffer, 0, bufferSize)) >= 0) {
        outputStream.write(buffer, 0, bytesRead);
      }
      outputStream.flush();
      outputStream.close();
    } finally {
      tile.close();
    }
    return outputStream;
  }
}
