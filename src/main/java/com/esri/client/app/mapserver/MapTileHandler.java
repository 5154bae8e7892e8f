/*
 * Serves one map-cache tile, addressed by the level, row and column given to the constructor, for
 * the service named by the request's serviceName token. tile() tries several sources in order:
 * first the tile stored under the service's physical cache directory, then a tile fetched from the
 * service when caching on demand is on, then a blank or missing placeholder image, and last a
 * not-found answer. Each branch that writes a response returns at once. getOnDemandTile reads the
 * same level, row and column fields, so one handler instance stands for exactly one tile.
 */
package com.esri.client.app.mapserver;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.AGSResponse;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.mapserver.MapServiceClient;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.util.RUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import javax.servlet.ServletException;

public class MapTileHandler implements RHandler {

	/**
	 * The tile address is fixed at construction and used both for the disk lookup and as the
	 * on-demand request parameters.
	 */
	private int level;
	private long row;
	private long col;

	public MapTileHandler(int level, long row, long col) {
		this.level = level;
		this.row = row;
		this.col = col;
	}

	public void service(RRequest rreq) throws IOException, ServletException {
		String serviceName = rreq.getNamedToken("serviceName");
		MapServiceClient msclient = new MapServiceClient(serviceName);
		tile(rreq, msclient);
	}

	public void tile(RRequest rreq, MapServiceClient msclient) throws ServletException, IOException {
		// A service without a cache answers not found before any disk access.
		if(!msclient.isMapCached()) {
			rreq.throwNotFoundHE(true);
			return;
		}
		JSONObject mapService = msclient.mapServiceResource();
		String mapName = mapService.optString("mapName");

		String tileImageExtension = msclient.getTileImageExtension();
        // A mixed cache (any case) is looked up as jpg first and then, in exploded mode only, as
        // png.
        boolean isMixedCache = tileImageExtension.matches("(?i)mixed");
		String physicalCacheDir = msclient.getPhysicalCacheDir();
		String cacheFormat = msclient.getCacheStorageFormat();
		TileReader.StorageMode storageMode;
        // Only a format spelled compact, in any case, selects COMPACT; every other value is read
        // as EXPLODED.
        storageMode = (cacheFormat.matches("(?i)compact")) ? TileReader.StorageMode.COMPACT : TileReader.StorageMode.EXPLODED;

		//append the service name to the physical cache directory.
		if(physicalCacheDir != null) {
			StringBuilder physicalCacheDirBuilder = new StringBuilder(physicalCacheDir);
			String serviceName = rreq.getNamedToken("serviceName");
			// Slashes become underscores so a folder-qualified name stays one directory, e.g.
			// Folder/Map gives cacheDir/Folder_Map.
			physicalCacheDirBuilder.append("/").append(serviceName.replaceAll("/", "_"));
			//update the value
			physicalCacheDir = physicalCacheDirBuilder.toString();
		}

		// Any exception from the lookup or the write is only logged at FINE, and control falls
		// through to the on-demand and placeholder paths.
		try {
			TileDescriptor descriptor = TileReader.getTileDescriptor(
                    physicalCacheDir,
					mapName,
					null,
                    level,
					row,
					col,
                    (isMixedCache) ? "jpg" : tileImageExtension,
					storageMode);
			String tilePath = descriptor.getTilePath();
			File tileFile = new File(tilePath);
			boolean tileExists = tileFile.exists();

            //Mixed cache support
            if (!tileExists && isMixedCache && storageMode == TileReader.StorageMode.EXPLODED) {
                //Check if it is a PNG
                descriptor = TileReader.getTileDescriptor(
                        physicalCacheDir,
                        mapName,
                        null,
                        level,
                        row,
                        col,
                        "png",
                        storageMode);
                tilePath = descriptor.getTilePath();
                tileFile = new File(tilePath);
                tileExists = tileFile.exists();
            }

			if(tileExists) {
				// The ETag is the file's last-modified time in hex, e.g. 4096 gives 1000; on a
				// match nothing is written here.
				if(rreq.etagMatch(Long.toHexString(tileFile.lastModified()))) {
					return;
				} else {
					Map<String, Object> headers = new HashMap<String, Object>();
					headers.put("Content-Type", descriptor.getContentType());

					// 86400 seconds is one day; otherwise clients must revalidate on every use.
					String cacheControl = msclient.isClientCachingAllowed() ? "max-age=86400" :
						"max-age=0,must-revalidate";

					headers.put("Cache-Control", cacheControl);

					// Exploded tiles are sent as whole files, while compact tiles are sent as the
					// record's byte range, starting at getTileStart and getRecordLength bytes
					// long.
					if(storageMode == TileReader.StorageMode.EXPLODED) {
						headers.put("Content-Length", tileFile.length());
						rreq.writeFile(tileFile, headers);
					} else {
						headers.put("Content-Length", descriptor.getRecordLength());
						rreq.writeFileFragment(tileFile, descriptor.getTileStart(), descriptor.getRecordLength(), headers);
					}
					return;
				}
			}
		} catch(Exception e) {
			RUtil.logger().log(Level.FINE, "9019$TILE_NOT_ACCESSIBLE", new Object[] {level, row, col});
		}

		//if cache on demand lets try get tile from server
		if(msclient.isCacheOnDemand()) {
			try {
				RUtil.logger().log(Level.FINE, "9020$ATTEMPT_TILE_ON_DEMAND", new Object[] {level, row, col});
				getOnDemandTile(rreq, msclient, storageMode, physicalCacheDir);
				return;
			} catch(Exception e) {
				//the tile could not be retrieved on demand.
				RUtil.logger().log(Level.FINEST, "9021$FAIL_TILE_ON_DEMAND", new Object[] {level, row, col});
			}
		}

		//if blank or missing image then return
		TileDescriptor blankTileDescriptor = TileReader.getBlankMissingTileDescriptor(
                physicalCacheDir,
                mapName,
                null,
                level,
                row,
                col,
                tileImageExtension);
		// Null means no placeholder file exists, so the request ends as not found.
		if(blankTileDescriptor != null) {
			File blankTile = new File(blankTileDescriptor.getTilePath());
			if(rreq.etagMatch(Long.toHexString(blankTile.lastModified()))) {
				return;
			} else {
				Map<String, Object> headers = new HashMap<String, Object>();
				headers.put("Content-Type", blankTileDescriptor.getContentType());
				// Placeholders always force revalidation, whatever the client caching setting, so
				// clients check again on every request.
				headers.put("Cache-Control", "max-age=0,must-revalidate");
				headers.put("Content-Length", blankTile.length());
				rreq.writeFile(blankTile, headers);
				return;
			}

		}


		//if not found return 404
		rreq.throwNotFoundHE(true);
	}

	/**
	 * Waits until the supertile holding this tile has no lock file (at most 60 s), then asks the service for the
	 * tile and writes the returned bytes.
	 */
	private void getOnDemandTile(RRequest rreq, MapServiceClient msclient, TileReader.StorageMode storageMode, String physicalCacheDir)
	throws ServletException, IOException {

		final int TILE_LOCK_SLEEP_TIME = 500;
		final int TILE_LOCK_MAX_WAIT_TIME = 60000; // a lock a failed job left behind holds no request longer
		final int SUPERTILE_ROWS = 4096;
		final int SUPERTILE_COLS = 4096;

		JSONObject mapService = msclient.mapServiceResource();
		JSONObject tileCacheInfo = mapService.optJSONObject("tileInfo");

		//find out the tile dimensions.
		long tileRows = tileCacheInfo.optLong("rows", 256);
		long tileCols = tileCacheInfo.optLong("cols", 256);

		// Tiles per supertile side by integer division, e.g. 4096 / 256 = 16.
		long rowSnapFactor = SUPERTILE_ROWS / tileRows;
		long colSnapFactor = SUPERTILE_COLS / tileCols;

		// Snaps down to the supertile's first row and column: with a factor of 16, row 37 gives 37
		// / 16 * 16 = 32.
		long rowOffset = row / rowSnapFactor * rowSnapFactor;
		long colOffset = col / colSnapFactor * colSnapFactor;

		String superTilePath = null;
		//check if lock file exists
		if(storageMode == TileReader.StorageMode.COMPACT) {
			// For offsets 32 and 16 this is physicalCacheDir/Lnn/R0020C0010.lock; the exploded
			// form below is physicalCacheDir/Lnn/R00000020/C00000010.lock.
			superTilePath = TileUtils.getCompactPath(physicalCacheDir, this.level, rowOffset, colOffset, "lock");
		} else {
			superTilePath = TileUtils.getExplodedPath(physicalCacheDir, this.level, rowOffset, colOffset, "lock");
		}

		// Always sleeps at least once for 500 ms, then keeps polling for as long as the lock file
		// exists, up to 60 s; after that the tile is asked for anyway.
		final long lockWaitEnd = System.currentTimeMillis() + TILE_LOCK_MAX_WAIT_TIME;
		do {
			try {
				Thread.sleep(TILE_LOCK_SLEEP_TIME);
			} catch (InterruptedException e) {
				// An interrupted wait ends the on-demand attempt as a ServletException, which
				// tile() catches and logs.
				throw new ServletException(e.getMessage(), e);
			}
		} while(new File(superTilePath).exists() && System.currentTimeMillis() < lockWaitEnd);


		//get the tile.
		JSONObject params = new JSONObject();
		// The column is sent under the key column, not col.
		params.put("level",this.level);
		params.put("row",this.row);
		params.put("column",this.col);
		// Exceptions from the service call propagate to tile(), which then falls back to a
		// placeholder.
		AGSResponse response = msclient.handleRequest("tile", "", params, ClientAppUtil.createAGSInput(rreq));
		JSONObject responseProperties = response.getResponseProperties();
		// The Content-Type comes from the response properties, or defaults to
		// application/octet-stream.
		rreq.writeByteArrayResponse(response.getResponse(), RUtil.toMap(new Object[] {
				"Content-Type", responseProperties.optString("Content-Type", "application/octet-stream")}));
	}
}
