/*
 * Serves cached map tiles, and tile maps describing which tiles exist, for one fixed level/row/col
 * address given at construction. service builds a MapServiceClient from the serviceName token and
 * dispatches to tileMap for the "tilemap" operation, or to tile otherwise. Both read the service's
 * processing information to derive the cache directory, storage mode and object-store access, then
 * call TileReader. When a cached tile cannot be served, tile tries on-demand generation through
 * the service if cache-on-demand is enabled. After that it falls back to a blank tile, and finally
 * to not-found.
 */
package com.esri.arcgis.rest.handler.mapserver;

import com.esri.arcgis.discovery.cache.CacheRandomAccessFile;
import com.esri.arcgis.discovery.cache.Tile;
import com.esri.arcgis.discovery.cache.TileMap;
import com.esri.arcgis.rest.framework.HttpException;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.util.ClientAppUtil;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.mapserver.MapServiceClient;
import com.esri.arcgis.rest.server.util.ClientUtil;

import jakarta.servlet.ServletException;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * Handles map tiles requests that get Tiles from cache via TileReader.
 */
public class MapTileHandler implements RHandler {

	private int level;
	private long row;
	private long col;
	/**
	 * width and height are set only by the five-argument constructor and stay 0 otherwise. They
	 * are read only by tileMap.
	 */
	private short width;
	private short height;
	
	public MapTileHandler(int level, long row, long col) {
		this.level = level;
		this.row = row;
		this.col = col;
	}

	public MapTileHandler(int level, long row, long col, short width, short height) {
		this(level, row, col);
		this.width = width;
		this.height = height;
	}

	/* (non-Javadoc)
	 * @see com.esri.arcgis.rest.framework.RHandler#service(com.esri.arcgis.rest.framework.RRequest)
	 */
	@Override
	public void service(RRequest rreq) throws IOException, ServletException {
		// Extract value of mapservice name
		String serviceName = rreq.getNamedToken("serviceName");
		MapServiceClient msclient = new MapServiceClient(serviceName);
		// Any operation other than "tilemap" is treated as a plain tile request.
		if(rreq.isOperation("tilemap")){
			tileMap(rreq,msclient);
			return;
		}
		tile(rreq, msclient);
	}
	
	
	public void tile(RRequest rreq, MapServiceClient msclient) throws ServletException, IOException {
		try {
			// Get the Required Processing Information Map
			HashMap<String,String> processingInformationMap = msclient.getProcessingInformation();
			String mapName = processingInformationMap.get("mapName"); 
			String tileImageExtension = processingInformationMap.get("tileImageExtension");
	    	String physicalCacheDir = processingInformationMap.get("physicalCacheDir");
			String cacheFormat = processingInformationMap.get("cacheFormat");
	    	TileReader.StorageMode storageMode = TileReader.StorageMode.fromString(cacheFormat);
			String isDatastore = processingInformationMap.get("isDatastore");
			// Outside a datastore, the cache lives in a per-service subfolder whose name has
			// slashes replaced. For example, cache dir "/c" and service "Folder/Roads" give
			// "/c/Folder_Roads".
			if(isDatastore == null || isDatastore.equals("false")){
				StringBuilder physicalCacheDirBuilder = new StringBuilder(physicalCacheDir);
				String serviceName = msclient.getServiceName();
				physicalCacheDirBuilder.append("/").append(serviceName.replaceAll("/","_"));
				physicalCacheDir = physicalCacheDirBuilder.toString();
			}
	    	// If ObjectStore is found then this is mediastore
	    	String objectStore = processingInformationMap.get("objectStore");
	    	CacheRandomAccessFile.CacheRandomAccessFileType cacheRandomAccessFileType = null;
	    	String connectionString = null;
	    	// A non-empty objectStore switches reading to a media store described by
	    	// connectionString and mediaStorageType. Otherwise the type comes from
	    	// fromString(null) and the connection string stays null.
	    	if(!ClientUtil.isEmptyString(objectStore)){
	    		connectionString = processingInformationMap.get("connectionString");
	    		// Get the type of mediastore
	    		String mediaStorageType = processingInformationMap.get("mediaStorageType");
	    		cacheRandomAccessFileType = CacheRandomAccessFile.CacheRandomAccessFileType.fromString(mediaStorageType);
	    	} else{
	    		cacheRandomAccessFileType = CacheRandomAccessFile.CacheRandomAccessFileType.fromString(null);
	    	}
			boolean compactv2 = Boolean.parseBoolean(processingInformationMap.get("compactV2"));
			String layer = null;
			// For compact V2 caches the reader gets an empty map name and the layer "tile" instead
			// of the configured map name.
			if(compactv2){
				mapName = "";
				layer = "tile";
			}
        	try {
        		// Read the Tile Bytes from Cache
				Tile tile = TileReader.getTile(physicalCacheDir, mapName,layer, level, row, col, tileImageExtension, storageMode,cacheRandomAccessFileType,connectionString);
				// Only COMPACT_V2 tiles whose content type reads "uninitialized" (any case) have
				// it computed with calculateContentType before headers are built.
				boolean calculateFileExtensionForV2 = storageMode == TileReader.StorageMode.COMPACT_V2 && tile.getContentType().equalsIgnoreCase("uninitialized");
				if(calculateFileExtensionForV2){
				tile.calculateContentType();
				}                    	
				// The ETag is the quoted hex of the tile's last-modified time. A time of 255 gives
				// the hex text "ff".
				String etagValue = RUtil.getQuotedETag(Long.toHexString(tile.getLastModifiedDateTime()));
				if (rreq.etagMatchTiles(etagValue)) {
		            // incoming ETag matches current, send 304 and close the tile
					tile.close();
		            return;
		        }
            	// A zero-length tile is turned into an exception so it takes the same fallback
            	// path as a tile that could not be read.
            	if (tile.getContentLength() == 0){
					tile.close();
            		throw new Exception("Calculated Tile length is 0");
            	}
            	Map<String, Object> headers = new HashMap<>();
            	headers.put("Content-Type", tile.getContentType());
				// With client caching allowed, max-age is serviceMaxAge when set and 86400 (one
				// day) otherwise. Without it, clients must revalidate on every use. For example,
				// isClientCachingAllowed "true" and serviceMaxAge "3600" give "max-age=3600".
				String cacheControl = Boolean.parseBoolean(processingInformationMap.get("isClientCachingAllowed")) ?
								(processingInformationMap.get("serviceMaxAge") != null) ? "max-age=" + processingInformationMap.get("serviceMaxAge") : "max-age=86400" : "max-age=0,must-revalidate";
            	headers.put("Cache-Control", cacheControl);
                headers.put("ETag", etagValue);
                headers.put("Content-Length", tile.getContentLength());
            	rreq.writeTileResponse(tile, headers);
            	// Bandwidth is counted only after the tile response has been written.
            	ClientAppUtil.trackBandwidthUsage(rreq,tile);
				return;
			} catch (Exception e) {
                RUtil.logger().log(Level.FINE, "9019$TILE_NOT_ACCESSIBLE", new Object[]{level, row, col});
                // On-demand generation is tried only for cache-on-demand services. Its failure is
                // logged and falls through to the blank tile, not to an error.
                if (msclient.isCacheOnDemand()) {
                    try {
                        RUtil.logger().log(Level.FINE, "9020$ATTEMPT_TILE_ON_DEMAND", new Object[]{level, row, col});
                        getOnDemandTile(rreq,msclient,storageMode,physicalCacheDir,mapName);
                        return;
                    } catch (Exception e2) {
                        RUtil.logger().log(Level.FINEST, "9021$FAIL_TILE_ON_DEMAND", new Object[]{level, row, col});
                    }
                }
                // The blank tile is looked up with a null layer and no storage mode, using mapName
                // as already adjusted for compact V2.
                Tile blankTile = TileReader.getBlankMissingTile(physicalCacheDir, mapName, null, level, row, col, tileImageExtension,cacheRandomAccessFileType, connectionString);
                if (blankTile != null) {
                    // The blank tile is checked with etagMatch on the unquoted hex time, and its
                    // response carries no ETag header.
                    if (rreq.etagMatch(Long.toHexString(blankTile.getLastModifiedDateTime()))) {
                        blankTile.close();
                        return;
                    }
                    Map<String, Object> headers = new HashMap<String, Object>();
                    headers.put("Content-Type", blankTile.getContentType());
                    headers.put("Cache-Control", "max-age=0,must-revalidate");
                    headers.put("Content-Length", blankTile.getContentLength());
                    String blankTileParam = rreq.param("blankTile");
                    // A blankTile parameter equal to "false" (any case) makes the request a
                    // not-found instead of returning the blank image. The tile is closed first.
                    if (!RUtil.isEmptyString(blankTileParam) && blankTileParam.equalsIgnoreCase("false")){
                        blankTile.close();
                        rreq.throwNotFoundHE(true);
                    }
                    // The blank-tile header lets clients tell a substituted blank image from real
                    // cached content.
                    headers.put("blank-tile", "true");
                    rreq.writeTileResponse(blankTile, headers);
                    return;
                } else {
                    rreq.throwNotFoundHE(true);
                    return;
                }
            }
		} catch (Exception e) {
			rreq.throwNotFoundHE(true);
			return;
		}
	}
	
	
    
    /**
     * Finds the lock file of the supertile holding this tile, waits while that lock exists, and
     * then has the service produce the tile. The returned bytes are streamed back unchanged.
     */
    private void getOnDemandTile(RRequest rreq, MapServiceClient msclient, TileReader.StorageMode storageMode, String physicalCacheDir, String mapName)
            throws ServletException, IOException {
        final int TILE_LOCK_SLEEP_TIME = 500;
        final int TILE_LOCK_MAX_WAIT_TIME = 60000; // a lock a failed job left behind holds no request longer
        final int SUPERTILE_ROWS = 4096;
        final int SUPERTILE_COLS = 4096;
        JSONObject mapService = msclient.mapServiceResource();
        JSONObject tileCacheInfo = mapService.optJSONObject("tileInfo");
        long tileRows = tileCacheInfo.optLong("rows", 256);
        long tileCols = tileCacheInfo.optLong("cols", 256);
        // The snap factors count how many tiles span a 4096-pixel supertile. With 256-pixel tiles
        // the factor is 16, so row 37 snaps to (37/16)*16 = 32 by integer division.
        long rowSnapFactor = SUPERTILE_ROWS / tileRows;
        long colSnapFactor = SUPERTILE_COLS / tileCols;
        long rowOffset = (row / rowSnapFactor) * rowSnapFactor;
        long colOffset = (col / colSnapFactor) * colSnapFactor;
        String superTilePath = null;
        String basePath = TileUtils.getBasePath(physicalCacheDir, mapName, null);
        // Compact and compact V2 caches use the compact path layout for the lock file. Every other
        // storage mode uses the exploded layout.
        if (storageMode == TileReader.StorageMode.COMPACT || storageMode == TileReader.StorageMode.COMPACT_V2) {
            superTilePath = TileUtils.getCompactPath(basePath, level, rowOffset, colOffset, "lock");
        } else {
            superTilePath = TileUtils.getExplodedPath(basePath, level, rowOffset, colOffset, "lock");
        }
        // have to sleep while the tile is in the process of being created, at most 60 s
        final long lockWaitEnd = System.currentTimeMillis() + TILE_LOCK_MAX_WAIT_TIME;
        // The do-while always sleeps at least once (500 ms), even when no lock exists. It stops
        // when the lock disappears or 60 s have passed, and the request is sent in either case.
        do {
            try {
                Thread.sleep(TILE_LOCK_SLEEP_TIME);
            } catch (InterruptedException ex) {
                // An interrupt during the wait is rethrown as a ServletException, which the
                // caller's catch treats as a failed on-demand attempt.
                throw new ServletException(ex.getMessage(), ex);
            }
        } while (new File(superTilePath).exists() && System.currentTimeMillis() < lockWaitEnd);
        // create the request
        JSONObject params = new JSONObject();
        params.put("level", level);
        params.put("row", row);
        params.put("column", col);
        // The tile is requested from the service's "tile" resource with level, row and column as
        // parameters.
        AGSResponse response = msclient.handleRequest("tile", "", params, ClientAppUtil.createAGSInput(rreq));
        // stream it back to client
        JSONObject responseProperties = response.getResponseProperties();
        // Only Content-Type is set, taken from the service response or defaulting to
        // application/octet-stream. No caching headers or ETag are added.
        rreq.writeByteArrayResponse(response.getResponse(), RUtil.toMap("Content-Type", responseProperties.optString("Content-Type", "application/octet-stream")));
    }
    
    public void tileMap(RRequest rreq, MapServiceClient msclient) throws ServletException, IOException {
		try {
			// Get the Required Processing Information Map
			HashMap<String,String> processingInformationMap = msclient.getProcessingInformation();
			String mapName = processingInformationMap.get("mapName"); 
			String tileImageExtension = processingInformationMap.get("tileImageExtension");
	    	String physicalCacheDir = processingInformationMap.get("physicalCacheDir");
			String cacheFormat = processingInformationMap.get("cacheFormat");
	    	TileReader.StorageMode storageMode = TileReader.StorageMode.fromString(cacheFormat);
			String isDatastore = processingInformationMap.get("isDatastore");
			if(isDatastore == null || isDatastore.equals("false")){
				StringBuilder physicalCacheDirBuilder = new StringBuilder(physicalCacheDir);
				String serviceName = msclient.getServiceName();
				physicalCacheDirBuilder.append("/").append(serviceName.replaceAll("/","_"));
				physicalCacheDir = physicalCacheDirBuilder.toString();
			}
	    	// If ObjectStore is found then this is mediastore
	    	String objectStore = processingInformationMap.get("objectStore");
	    	CacheRandomAccessFile.CacheRandomAccessFileType cacheRandomAccessFileType = null;
	    	String connectionString = null;
	    	if(!ClientUtil.isEmptyString(objectStore)){
	    		connectionString = processingInformationMap.get("connectionString");
	    		// Get the type of mediastore
	    		String mediaStorageType = processingInformationMap.get("mediaStorageType");
	    		cacheRandomAccessFileType = CacheRandomAccessFile.CacheRandomAccessFileType.fromString(mediaStorageType);
	    	} else{
	    		cacheRandomAccessFileType = CacheRandomAccessFile.CacheRandomAccessFileType.fromString(null);
	    	}
			boolean compactv2 = Boolean.parseBoolean(processingInformationMap.get("compactV2"));
			String layer = null;
			if(compactv2){
				mapName = "";
				layer = "tile";
			}
			// Unlike tile, tileMap passes the width and height given at construction, and it has
			// no on-demand or blank fallback.
			TileMap tilemap = TileReader.getTileMap(physicalCacheDir,mapName,layer,level,row,col,width,height,tileImageExtension,storageMode,cacheRandomAccessFileType,connectionString);	
				if (tilemap != null) {
					String data = tilemap.toJsonString();
					// The ETag is the quoted hex of the JSON text's hashCode. A hashCode of -1
					// gives "ffffffff".
					String etagValue = RUtil.getQuotedETag(Integer.toHexString(data.hashCode()));
					// The ETag is compared before validity, so a matching tag returns without the
					// 422 even for an invalid map.
					if (rreq.etagMatchTiles(etagValue)) {
						return;
					}
					if(!tilemap.isValid()){
						// An invalid tile map yields status 422. The catch below rethrows it
						// unchanged rather than turning it into not-found.
						throw new HttpException(422,"Tiles not present");
					}
					byte[] tileMapBytes = data.getBytes();
					Map<String, Object> headers = new HashMap<String, Object>();
					headers.put("Content-Type", "application/json;charset=UTF-8");
					String cacheControl = Boolean.parseBoolean(processingInformationMap.get("isClientCachingAllowed")) ?
							(processingInformationMap.get("serviceMaxAge") != null) ? "max-age=" + processingInformationMap.get("serviceMaxAge") : "max-age=86400" : "max-age=0,must-revalidate";
					headers.put("Cache-Control", cacheControl);
					headers.put("ETag", etagValue);
					// Content-Length is the byte count of the encoded text, not its character
					// count.
					headers.put("Content-Length", tileMapBytes.length);
					rreq.writeByteArrayResponse(tileMapBytes, headers);
					return;
				}
			} catch (Exception e) {
				RUtil.logger().log(Level.FINE, "Error in getting TileMap", new Object[]{level, row, col});
				if (e instanceof HttpException) {
					throw (HttpException) e;
				}
				// Any other exception becomes not-found.
				rreq.throwNotFoundHE(true);
			}
			// Reached when TileReader returns no tile map, giving not-found.
			rreq.throwNotFoundHE(true);
		}    
    
}
