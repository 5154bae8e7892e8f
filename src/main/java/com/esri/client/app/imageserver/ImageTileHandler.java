/*
 * Serves one cached image-service tile at the level, row and column given to the constructor. tile
 * tries three sources in order: the tile on disk, then a tile generated on demand when the service
 * allows it, then a blank missing tile. It answers 404 when none of these yields a response.
 * Exploded caches are sent as whole files, and compact caches as a byte range of a bundle file.
 * Because the coordinates live in fields, each instance handles one tile.
 */
package com.esri.client.app.imageserver;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.AGSResponse;
import com.esri.client.app.mapserver.TileDescriptor;
import com.esri.client.app.mapserver.TileReader;
import com.esri.client.app.mapserver.TileUtils;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.imageserver.ImageServiceClient;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.util.RUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import javax.servlet.ServletException;

public class ImageTileHandler implements RHandler {

  /**
   * Tile coordinates fixed at construction; both tile and getOnDemandTile read them.
   */
  private int level;
  private long row;
  private long col;

  public ImageTileHandler(int level, long row, long col) {
    this.level = level;
    this.row = row;
    this.col = col;
  }

  @Override
  public void service(RRequest rreq) throws IOException, ServletException {
    String serviceName = rreq.getNamedToken("serviceName");
    ImageServiceClient client = new ImageServiceClient(serviceName);

    tile(rreq, client);
  }

  public void tile(RRequest rreq, ImageServiceClient client) throws ServletException, IOException {
    // A service without a cache has no tiles to serve, so the request ends with not-found at once.
    if (!client.isCached()) {
      rreq.throwNotFoundHE(true);
      return;
    }

    String tileImageExtension = client.getTileImageExtension();
    // A mixed cache holds both JPEG and PNG tiles, so lookup starts with jpg and may fall back to
    // png.
    boolean isMixedCache = tileImageExtension.matches("(?i)mixed");

    String physicalCacheDir = client.getPhysicalCacheDir();
    String cacheFormat = client.getCacheStorageFormat();

    // Any storage format other than compact, ignoring case, is read as exploded.
    TileReader.StorageMode storageMode = cacheFormat.matches("(?i)compact") ? TileReader.StorageMode.COMPACT : TileReader.StorageMode.EXPLODED;

    // The cache directory is extended with the service name and type; serviceName Elevation and
    // serviceType ImageServer add /Elevation_ImageServer. A null directory stays null and is
    // passed on as is.
    if (physicalCacheDir != null) {
      StringBuilder physicalCacheDirBuilder = new StringBuilder(physicalCacheDir);
      String serviceName = rreq.getNamedToken("serviceName");
      String serviceType = rreq.getNamedToken("serviceType");
      physicalCacheDirBuilder.append("/").append(serviceName).append("_" + serviceType);
      physicalCacheDir = physicalCacheDirBuilder.toString();
    }

    // check to see if tile exists on disk
    try {
      // Any exception while locating or reading the tile is caught below and logged, so the
      // handler falls through to on-demand generation instead of failing.
      TileDescriptor descriptor = TileReader.getTileDescriptor(physicalCacheDir, null, null, level, row, col, isMixedCache ? "jpg" : tileImageExtension, storageMode);

      String tilePath = descriptor.getTilePath();

      File tileFile = new File(tilePath);
      boolean tileExists = tileFile.exists();

      // The png retry happens only for mixed caches in exploded storage; for compact storage the
      // jpg lookup is the only one.
      if (!tileExists && isMixedCache && storageMode == TileReader.StorageMode.EXPLODED) {
        descriptor = TileReader.getTileDescriptor(physicalCacheDir, null, null, level, row, col, "png", storageMode);
        tilePath = descriptor.getTilePath();
        tileFile = new File(tilePath);
        tileExists = tileFile.exists();
      }

      if (tileExists) {
        // The file's last-modified time in hex serves as the ETag; when etagMatch reports a match,
        // nothing more is written here.
        if (rreq.etagMatch(Long.toHexString(tileFile.lastModified()))) {
          return;
        }

        // return the tile image
        Map<String, Object> headers = new HashMap<String, Object>();
        headers.put("Content-Type", descriptor.getContentType());
        // Clients may keep tiles for one day (86400 s) only when the service allows client
        // caching; otherwise they must revalidate.
        String cacheControl = client.isClientCachingAllowed()
            ? "max-age=86400"
            : "max-age=0,must-revalidate";
        headers.put("Cache-Control", cacheControl);

        // Exploded tiles are whole files, while a compact tile is a record inside a bundle file,
        // so only getRecordLength bytes starting at getTileStart are sent.
        if (storageMode == TileReader.StorageMode.EXPLODED) {
          headers.put("Content-Length", tileFile.length());
          rreq.writeFile(tileFile, headers);
        } else {
          headers.put("Content-Length", descriptor.getRecordLength());
          rreq.writeFileFragment(tileFile,
              descriptor.getTileStart(),
              descriptor.getRecordLength(),
              headers);
        }
        return;
      }
    } catch (Exception e) {
      RUtil.logger().log(Level.FINE, "Tile for level [" + level + "], row [" + row + "], col [" + col + "] is not accessible.", e);
    }

    // try to generate tile on demand
    if (client.isCacheOnDemand()) {
      try {
        RUtil.logger().log(Level.FINE, "Attempting to generate tile on demand for level [" + level + "], row [" + row + "], col [" + col + "]");
        getOnDemandTile(rreq, client, storageMode, physicalCacheDir);
        return;
      } catch (Exception e) {
        RUtil.logger().log(Level.FINE, "Tile for level [" + level + "], row [" + row + "], col [" + col + "] could not be generated on demand.", e);
      }
    }

    // Unlike the lookup above, the raw tile extension is passed here even for mixed caches.
    TileDescriptor blankTileDescriptor = TileReader.getBlankMissingTileDescriptor(physicalCacheDir,
        null, null, level, row, col, tileImageExtension);

    // A null descriptor means there is no blank tile, which leads to the 404 below.
    if (blankTileDescriptor != null) {
      File blankTile = new File(blankTileDescriptor.getTilePath());

      if (rreq.etagMatch(Long.toHexString(blankTile.lastModified()))) {
        return;
      }

      Map<String, Object> headers = new HashMap<String, Object>();
      headers.put("Content-Type", blankTileDescriptor.getContentType());
      // Blank tiles always require revalidation, so clients do not hold on to a blank tile for a
      // day.
      headers.put("Cache-Control", "max-age=0,must-revalidate");
      headers.put("Content-Length", blankTile.length());

      rreq.writeFile(blankTile, headers);

      return;
    }

    // return a 404
    rreq.throwNotFoundHE(true);
  }

  /**
   * Get a tile that does not exist in the cache yet.
   * Waits until the lock file of the super tile containing the tile is gone (at most 60 s),
   * then requests the tile from the service and writes it to the response.
   * @param rreq
   * @param client
   * @param storageMode
   * @param physicalCacheDir
   * @throws ServletException
   * @throws IOException
   */
  private void getOnDemandTile(RRequest rreq, ImageServiceClient client,
                               TileReader.StorageMode storageMode, String physicalCacheDir) throws ServletException, IOException {

    final int TILE_LOCK_SLEEP_TIME = 500; // ms
    final int TILE_LOCK_MAX_WAIT_TIME = 60000; // ms; a lock a failed job left behind holds no request longer
    final int SUPERTILE_ROWS = 4096;
    final int SUPERTILE_COLS = 4096;

    JSONObject imageService = client.imageServiceResource();
    JSONObject tileCacheInfo = imageService.optJSONObject("tileInfo");

    // Tile size in pixels defaults to 256 when tileInfo gives no rows or cols.
    long tileRows = tileCacheInfo.optLong("rows", 256);
    long tileCols = tileCacheInfo.optLong("cols", 256);

    // With 256-pixel tiles the snap factor is 4096 / 256 = 16, so a super tile spans 16 rows and
    // 16 columns of tiles.
    long rowSnapFactor = SUPERTILE_ROWS / tileRows;
    long colSnapFactor = SUPERTILE_COLS / tileCols;

    // Integer division snaps the tile to the first row and column of its super tile; row 37 with
    // factor 16 gives 32.
    long rowOffset = (row / rowSnapFactor) * rowSnapFactor;
    long colOffset = (col / colSnapFactor) * colSnapFactor;

    // The lock file path is built from the super tile's origin with a lock extension, in the path
    // layout of the cache's storage mode.
    String superTilePath = null;
    if (storageMode == TileReader.StorageMode.COMPACT) {
      superTilePath = TileUtils.getCompactPath(physicalCacheDir, level, rowOffset, colOffset, "lock");
    } else {
      superTilePath = TileUtils.getExplodedPath(physicalCacheDir, level, rowOffset, colOffset, "lock");
    }

    // Sleeps 500 ms at least once even with no lock file, then keeps polling every 500 ms while it
    // exists, for at most 60 s; after that the tile is asked for anyway.
    final long lockWaitEnd = System.currentTimeMillis() + TILE_LOCK_MAX_WAIT_TIME;
    do {
      try {
        Thread.sleep(TILE_LOCK_SLEEP_TIME);
      } catch (InterruptedException e) {
        throw new ServletException(e.getMessage(), e);
      }
    } while (new File(superTilePath).exists() && System.currentTimeMillis() < lockWaitEnd);

    // The tile operation names the tile with the keys level, row and column.
    JSONObject params = new JSONObject();
    params.put("level", level);
    params.put("row", row);
    params.put("column", col);

    AGSResponse response = client.handleRequest("tile", "", params, ClientAppUtil.createAGSInput(rreq));
    JSONObject responseProperties = response.getResponseProperties();

    // The content type of the service response is passed through, falling back to
    // application/octet-stream.
    rreq.writeByteArrayResponse(response.getResponse(), RUtil.toMap(
            "Content-Type", responseProperties.optString("Content-Type", "application/octet-stream")));
  }
}
