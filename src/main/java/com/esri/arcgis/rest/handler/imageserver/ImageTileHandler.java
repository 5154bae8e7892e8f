/*
 * Serves cached tiles and tile maps of an image service. Each handler carries one tile address:
 * level, row and col, plus width and height for tile maps. service picks a client, bound to a
 * viewId when one is given, and sends the tilemap operation to tileMap and every other request to
 * tile. Both paths work out the physical cache directory, storage mode, object store settings and
 * layer or slice folder from the service's processing information. They then read through
 * TileReader and write the bytes with ETag and Cache-Control headers. When the read fails, tile
 * tries on-demand generation and then a blank tile, and most remaining failures end in
 * throwNotFoundHE.
 */
package com.esri.arcgis.rest.handler.imageserver;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.cache.CacheRandomAccessFile;
import com.esri.arcgis.discovery.cache.Tile;
import com.esri.arcgis.discovery.cache.TileMap;
import com.esri.arcgis.rest.framework.HttpException;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.mapserver.TileReader;
import com.esri.arcgis.rest.handler.mapserver.TileUtils;
import com.esri.arcgis.rest.handler.util.ClientAppUtil;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.imageserver.ImageServiceClient;
import com.esri.arcgis.rest.server.util.ClientUtil;

import jakarta.servlet.ServletException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles image service tile and tilemap requests.
 */
public class ImageTileHandler implements RHandler {

    /**
     * Folder name that getSlicePath appends under a variable folder when a transposed slice is
     * asked for by variable name.
     */
    private static final String TRANSPOSE_PATH = "_" + "yxs";

    /**
     * The tile address is set at construction. width and height stay 0 unless the five-argument
     * constructor is used, and only tileMap reads them.
     */
    private int level;
    private long row;
    private long col;
    private short width;
    private short height;

    public ImageTileHandler(int level, long row, long col) {
        this.level = level;
        this.row = row;
        this.col = col;
    }

    public ImageTileHandler(int level, long row, long col, short width, short height) {
        this(level, row, col);
        this.width = width;
        this.height = height;
    }

    @Override
    public void service(RRequest rreq) throws IOException, ServletException {
        String serviceName = rreq.getNamedToken("serviceName");
        ImageServiceClient client = new ImageServiceClient(serviceName);

        // A non-empty viewId selects a client scoped to that view. The same viewId is later
        // checked and appended to the cache path.
        String viewId = rreq.param("viewId", null);
        if (!RUtil.isEmptyString(viewId)) {
            client = new ImageServiceClient(serviceName, viewId);
        } else {
            client = new ImageServiceClient(serviceName);
        }
        if (rreq.isOperation("tilemap")) {
            tileMap(rreq, client, viewId);
            return;
        }

        tile(rreq, client, viewId);
    }

    /**
     * Overload without a view, so the view subfolder is never appended to the cache path.
     */
    public void tile(RRequest rreq, ImageServiceClient client) throws ServletException, IOException {
        tile(rreq, client, null);
    }

    /**
     * The outer try turns any exception that escapes the inner fallback logic into not found. This
     * includes a missing or non-numeric tileRows or tileCols entry and a bad sliceId parameter.
     */
    public void tile(RRequest rreq, ImageServiceClient client, String viewId) throws ServletException, IOException {

        try {
            // A service without a cache gets not found before any path work is done.
            if (!client.isCached()) {
                rreq.throwNotFoundHE(true);
                return;
            }

            HashMap<String, String> processingInformationMap = client.getProcessingInformation();
            JSONObject imageService = client.imageServiceResource();
            if (imageService == null) {
                return;
            }
            String mapName = imageService.optString("mapName");

            String tileImageExtension = client.getTileImageExtension();
            boolean isMixed = tileImageExtension.matches("(?i)mixed");

            String physicalCacheDir = processingInformationMap.get("physicalCacheDir");
            String rasterCacheDirectory = processingInformationMap.get("rasterCacheDirectory");
            String cacheFormat = client.getCacheStorageFormat();
            TileReader.StorageMode storageMode = TileReader.StorageMode.fromString(cacheFormat);

            // Path precedence: a raster cache directory replaces physicalCacheDir outright.
            // Otherwise, for non-datastore caches (flag missing or "false"), the service folder
            // and view folder may be appended, while datastore caches keep physicalCacheDir
            // unchanged. Example: /c with service elev, type ImageServer and view v1 gives
            // /c/elev_ImageServer/v1.
            if (!RUtil.isEmptyString(rasterCacheDirectory)) {
                physicalCacheDir = rasterCacheDirectory;
            } else {
                String isDatastore = processingInformationMap.get("isDatastore");
                if (isDatastore == null || isDatastore.equals("false")) {
                    StringBuilder physicalCacheDirBuilder = new StringBuilder(physicalCacheDir);

                    String isCacheDirPresentStr = processingInformationMap.get("isCacheDirPresent");
                    boolean isCacheDirPresent = Boolean.parseBoolean(isCacheDirPresentStr);
                    if (isCacheDirPresent) {
                        // if a cache directory for the service is present, the cache lives under
                        // <physicalCacheDir>/<serviceName>_<serviceType>
                        String serviceName = rreq.getNamedToken("serviceName");
                        String serviceType = rreq.getNamedToken("serviceType");

                        physicalCacheDirBuilder.append("/").append(serviceName).append("_" + serviceType);
                        if (!RUtil.isEmptyString(viewId)) {
                            // Rejects a viewId that normalizes to a path outside the service
                            // folder, or to that folder itself, such as ".." or "../other".
                            if (!isWithinFolder(physicalCacheDirBuilder.toString(), viewId)) {
                                rreq.throwNotFoundHE(true);
                                return;
                            }
                            physicalCacheDirBuilder.append("/").append(viewId);
                        }
                    }
                    physicalCacheDir = physicalCacheDirBuilder.toString();
                }
            }
            // Integer.valueOf on a missing entry throws NumberFormatException, which the outer
            // catch turns into not found.
            int tileRows = Integer.valueOf(processingInformationMap.get("tileRows"));
            int tileCols = Integer.valueOf(processingInformationMap.get("tileCols"));

            String objectStore = processingInformationMap.get("objectStore");

            CacheRandomAccessFile.CacheRandomAccessFileType cacheRandomAccessFileType = null;
            String connectionString = null;
            // With an object store, the connection string and media storage type choose the
            // random-access file type. Without one, fromString gets null and connectionString
            // stays null.
            if (!ClientUtil.isEmptyString(objectStore)) {
                connectionString = processingInformationMap.get("connectionString");
                String mediaStorageType = processingInformationMap.get("mediaStorageType");
                cacheRandomAccessFileType = CacheRandomAccessFile.CacheRandomAccessFileType.fromString(mediaStorageType);
            } else {
                cacheRandomAccessFileType = CacheRandomAccessFile.CacheRandomAccessFileType.fromString(null);
            }

            boolean compactv2 = Boolean.parseBoolean(processingInformationMap.get("compactV2"));
            String layer = null;
            // Compact V2 caches use an empty map name and a fixed "tile" layer. A slice map below
            // replaces the layer again.
            if (compactv2) {
                mapName = "";
                layer = "tile";
            }

            // When the service has a slice map, the request's variable or sliceId chooses the
            // layer folder, and an unknown choice gives not found.
            JSONObject sliceMap = client.getSliceMap();
            if (sliceMap != null) {
                int sliceId = getSliceId(rreq);
                String variableName = rreq.param("variable");

                String slicePath = getSlicePath(sliceMap, variableName, sliceId);
                if (RUtil.isEmptyString(slicePath)) {
                    rreq.throwNotFoundHE(true);
                    return;
                }

                // Asking by variable name selects the transposed cache, whose tile dimensions come
                // from their own processing-information entries.
                if (!RUtil.isEmptyString(variableName)) {
                    tileRows = Integer.valueOf(processingInformationMap.get("transposeTileRows"));
                    tileCols = Integer.valueOf(processingInformationMap.get("transposeTileCols"));
                }

                // Example: a slice path of elev/S000a gives the layer _alllayers/elev/S000a, built
                // with the platform separator.
                layer = "_alllayers" + File.separator + slicePath;
            }

            try {

                // Only BSQ tiles hold per-band data. An out-of-range bandId, for example 5 with 3
                // bands or -1, falls back to band 0 without an error.
                int bandCount = client.isBSQTile() ? imageService.optInt("bandCount", 1) : 1;
                int bandId = client.isBSQTile() ? getBandId(rreq) : 0;
                if (bandId >= bandCount || bandId < 0) {
                    bandId = 0;
                }
                Tile tile = TileReader.getTile(physicalCacheDir, mapName, layer, level, row, col, tileImageExtension, storageMode, cacheRandomAccessFileType, connectionString, tileRows, tileCols, bandCount, bandId);
                // Compact V2 tiles may come back with the content type "uninitialized", which has
                // to be worked out before it is sent as a header.
                boolean calculateFileExtensionForV2 = storageMode == TileReader.StorageMode.COMPACT_V2 && tile.getContentType().equalsIgnoreCase("uninitialized");
                if (calculateFileExtensionForV2) {
                    tile.calculateContentType();
                }

                // The ETag is the quoted hex of the tile's last-modified time. On a match the tile
                // is closed and the method returns without writing a body.
                String etagValue = RUtil.getQuotedETag(Long.toHexString(tile.getLastModifiedDateTime()));
                if (rreq.etagMatchTiles(etagValue)) {
                    tile.close();
                    return;
                }
                // An empty tile counts as a failure, so the catch below tries on-demand generation
                // and then the blank tile.
                if (tile.getContentLength() == 0) {
                    tile.close();
                    throw new Exception("Calculated Tile length is 0");
                }
                Map<String, Object> headers = new HashMap<String, Object>();
                headers.put("Content-Type", tile.getContentType());

                String cacheControl;
                // When client caching is allowed, max-age comes from serviceMaxAge as given, or
                // else one day (86400 s). When it is not allowed, clients must revalidate each
                // time.
                if (Boolean.parseBoolean(processingInformationMap.get("isClientCachingAllowed")) == true) {
                    if (processingInformationMap.get("serviceMaxAge") != null) {
                        cacheControl = "max-age=" + processingInformationMap.get("serviceMaxAge");

                    } else {
                        cacheControl = "max-age=" + "86400";
                    }
                } else {
                    cacheControl = "max-age=" + "0,must-revalidate";
                }
                headers.put("Cache-Control", cacheControl);

                headers.put("ETag", etagValue);
                headers.put("Content-Length", tile.getContentLength());

                rreq.writeTileResponse(tile, headers);
                ClientAppUtil.trackBandwidthUsage(rreq, tile);

                return;
            } catch (Exception e) {
                // getting Tile from cache directory failed. Let's check if on-demand option is turned ON
                // and if it is, create a new tile
                RUtil.logger().log(Level.FINE, "Tile for level [" + level + "], row [" + row + "], col [" + col + "] is not accessible.", e);

                // Any exception from the read path lands here, including a missing tile, an empty
                // tile or a non-numeric bandId.
                if (client.isCacheOnDemand()) {
                    try {
                        RUtil.logger()
                                .log(Level.FINE, "Attempting to generate tile on demand for level [" + level + "], row [" + row + "], col [" + col + "]");
                        this.getOnDemandTile(rreq, client, storageMode, physicalCacheDir, mapName);
                        // success!
                        return;
                    } catch (Exception e2) {
                        // could not generate tile on demand
                        RUtil.logger().log(Level.FINE, "Tile for level [" + level + "], row [" + row + "], col [" + col + "] could not be generated on demand.", e2);
                    }
                }

                // fall back to blank tile, if auto cache is off or tile generation on demand failed
                Tile blankTile = TileReader.getBlankMissingTile(physicalCacheDir, mapName, null, level, row, col, tileImageExtension, cacheRandomAccessFileType, connectionString);
                // Only the level, row and col address the blank tile; no layer or slice folder is
                // passed. It is always sent with max-age=0,must-revalidate, so clients ask again
                // instead of keeping the placeholder.
                if (blankTile != null) {
                    if (rreq.etagMatch(Long.toHexString(blankTile.getLastModifiedDateTime()))) {
                        blankTile.close();
                        return;
                    }

                    Map<String, Object> headers = new HashMap<String, Object>();
                    headers.put("Content-Type", blankTile.getContentType());

                    headers.put("Cache-Control", "max-age=" + "0,must-revalidate");
                    headers.put("Content-Length", blankTile.getContentLength());

                    String blankTileParam = rreq.param("blankTile");
                    // A blankTile=false parameter asks for not found instead of the placeholder.
                    if (!RUtil.isEmptyString(blankTileParam) && blankTileParam.equalsIgnoreCase("false")) {
                        blankTile.close();
                        rreq.throwNotFoundHE(true);
                    }

                    // a flag to indicate this treatment has been done.
                    headers.put("blank-tile", "true");

                    rreq.writeTileResponse(blankTile, headers);
                    return;
                }
                rreq.throwNotFoundHE(true);
                return;
            }
        } catch (Exception e) {
            rreq.throwNotFoundHE(true);
            return;
        }
    }

    /**
     * Waits for any generation lock on the enclosing 4096x4096 supertile, then calls the service's
     * tile operation for this address. It writes the reply bytes directly, without ETag or
     * Cache-Control headers. If the service resource is null, it returns without writing anything.
     */
    private void getOnDemandTile(RRequest rreq, ImageServiceClient client, TileReader.StorageMode storageMode, String physicalCacheDir, String mapName) throws ServletException, IOException {
        final int TILE_LOCK_SLEEP_TIME = 500;   // time to sleep in milliseconds between tries to read a locked tile
        final int TILE_LOCK_MAX_WAIT_TIME = 60000;   // longest wait in milliseconds on a lock, which a failed job may leave behind
        final int SUPERTILE_ROWS = 4096;
        final int SUPERTILE_COLS = 4096;

        JSONObject imageService = client.imageServiceResource();
        if (imageService == null) {
            return;
        }

        JSONObject tileCacheInfo = imageService.optJSONObject("tileInfo");
        // A tileInfo without rows or cols falls back to 256x256 tiles. A missing tileInfo makes
        // optLong fail on null, and the caller's catch then moves on to the blank tile.
        long tileRows = tileCacheInfo.optLong("rows", 256);
        long tileCols = tileCacheInfo.optLong("cols", 256);

        // The following logic will take the row and col, and "snap" it to a supertile boundary of 4096x4096,
        // so that the correct 'lock' symbol is found.
        long rowSnapFactor = SUPERTILE_ROWS / tileRows;
        // Example: with 256-pixel tiles the snap factor is 4096 / 256 = 16, so row 37 snaps to (37
        // / 16) * 16 = 32 and col 5 snaps to 0.
        long colSnapFactor = SUPERTILE_COLS / tileCols;

        long rowOffset = ((row / rowSnapFactor) * rowSnapFactor);
        long colOffset = ((col / colSnapFactor) * colSnapFactor);

        String superTilePath = null;
        String basePath = TileUtils.getBasePath(physicalCacheDir, mapName, null);
        // Both compact formats share the compact lock path layout, and every other storage mode
        // uses the exploded layout.
        if (storageMode == TileReader.StorageMode.COMPACT || storageMode == TileReader.StorageMode.COMPACT_V2) {
            superTilePath = TileUtils.getCompactPath(basePath, this.level, rowOffset, colOffset, "lock");
        } else {
            superTilePath = TileUtils.getExplodedPath(basePath, this.level, rowOffset, colOffset, "lock");
        }

        // This will busy poll until the 'lock' symbol goes away, or the longest wait has passed
        boolean isLocked;
        // The loop sleeps before its first check, so every on-demand tile waits at least 500 ms.
        // It then keeps polling for as long as the lock file exists, up to 60 s; after that the
        // tile is asked for anyway. An interrupt is rethrown as ServletException.
        final long lockWaitEnd = System.currentTimeMillis() + TILE_LOCK_MAX_WAIT_TIME;
        do {
            try {
                Thread.sleep(TILE_LOCK_SLEEP_TIME);
            } catch (InterruptedException e) {
                throw new ServletException(e.getMessage(), e);
            }
            isLocked = new File(superTilePath).exists();
        } while (isLocked && System.currentTimeMillis() < lockWaitEnd);

        // invoke the tile operation against the service
        JSONObject params = new JSONObject();
        params.put("level", this.level);
        params.put("row", this.row);
        params.put("column", this.col);
        JSONObject sliceMap = client.getSliceMap();
        if (sliceMap != null) {
            int sliceId = getSliceId(rreq);
            // A missing sliceId (-1) is sent to the service as slice 0.
            params.put("sliceId", (sliceId == -1) ? 0 : sliceId);
        }
        AGSResponse response = client.handleRequest("tile", "", params, ClientAppUtil
        		.createAGSInput(rreq));

        JSONObject responseProperties = response.getResponseProperties();
        String contentType = responseProperties.optString("Content-Type");
        // Falls back to a generic binary type when the service reply names no content type.
        if (RUtil.isEmptyString(contentType)) {
            contentType = "application/octet-stream";
        }
        rreq.writeByteArrayResponse(response.getResponse(), RUtil.toMap("Content-Type", contentType));
    }

    /**
     * Maps a variable name or a global slice id to a folder below _alllayers. By name, on a
     * transposed cache, it returns the variable folder plus the transpose folder, or null for an
     * unknown name. By id, accumulatedCounts holds a running total per variable: the loop stops at
     * the first total above sliceId and subtracts the previous total. Example: with counts [10,
     * 25], sliceId 12 stops at i = 1, giving 12 - 10 = 2, so folder S0002 of the second variable;
     * sliceId 3 gives S0003 of the first.
     */
    private String getSlicePath(JSONObject sliceMap, String variableName, int sliceId) {
        if (sliceMap == null) {
            return null;
        }

        JSONArray variables = sliceMap.getJSONArray("variables");
        int variablesCount = variables.length();
        // A name given for a cache without transpose is ignored, and the slice id decides instead.
        if (!RUtil.isEmptyString(variableName) && sliceMap.optBoolean("hasTranspose")) {
            for (int i = 0; i < variablesCount; i++) {
                if (variableName.equalsIgnoreCase(variables.getString(i))) {
                    return getVariableFolderName(variables.getString(i)) + File.separator + TRANSPOSE_PATH;
                }
            }

            // the variable is not supported
            return null;
        }

        // sliceId is over the max slice id
        int max = sliceMap.getInt("maxSlice");
        // A sliceId above maxSlice yields null, which both callers turn into not found.
        if (sliceId > max) {
            return null;
        }

        JSONArray accumulatedCounts = sliceMap.getJSONArray("accumulatedCounts");
        int i = 0;
        if (sliceId > -1) {
            for (i = 0; i < variablesCount; i++) {
                if (sliceId >= accumulatedCounts.getInt(i)) {
                    continue;
                } else {
                    break;
                }
            }
        }

        // sliceId belongs to the first variable or is not given
        if (i == 0 || sliceId == -1) {
            // Slice ids are written as four lowercase hex digits, so 26 becomes S001a and -1
            // becomes S0000.
            return getVariableFolderName(variables.getString(0)) + File.separator + String.format("S%04x", (sliceId == -1) ? 0 : sliceId);
        }

        int relativeSliceId = sliceId - accumulatedCounts.getInt(i - 1);
        return getVariableFolderName(variables.getString(i)) + File.separator + String.format("S%04x", relativeSliceId);
    }

    /**
     * Makes a folder name from a variable name: it trims the name, replaces each '-', '{' and '}'
     * with '_', and each '*' with '_v'. An empty name becomes _v. Example: " temp-2 " becomes
     * temp_2.
     */
    private String getVariableFolderName(String name) {
        if (RUtil.isEmptyString(name)) {
            return "_v";
        }
        return name.trim().replaceAll("[-{}]", "_").replaceAll("\\*", "_v");
    }

    /**
     * True only when child, after normalization, lies strictly below baseDir. So "v1" passes,
     * while ".", "..", "../x" and an absolute path elsewhere fail.
     */
    private static boolean isWithinFolder(String baseDir, String child) {
        Path base = Paths.get(baseDir).normalize();
        Path resolved = base.resolve(child).normalize();
        return resolved.startsWith(base) && !resolved.equals(base);
    }

    private String getLocalCachePath(String cacheDir) {
        if (cacheDir == null) {
            return null;
        }
        try {
            ServerDirectory[] serverCacheDirectories = SiteManager.getInstance().getConfigStore()
                    .getAllServerDirs(ServerDirectoryType.CACHE);
            for (ServerDirectory sd : serverCacheDirectories) {
                if (sd.getDirectoryPath().equals(cacheDir)) {
                    if (sd.isUseLocalDir()) {
                        String message;
                        if ((new File(sd.getLocalDirPath()).exists())) {
                            return sd.getLocalDirPath();
                        } else {
                            message = "9032$ERROR_LOCAL_CACHE_DIR_NOT_FOUND";
                            ClientUtil.logger().log(Level.SEVERE, message, new Object[] { sd.getLocalDirPath() });
                            return sd.getLocalDirPath();
                        }
                    } else {
                        return null;
                    }
                }
            }
        } catch (AdminException e) {
            ClientUtil.logger().log(Level.SEVERE, "Exception in getting local chache directory ", e);
        }
        return null;
    }

    /**
     * Builds the cache path the same way as tile. It reads the storage format from processing
     * information, defaulting to compact V2 when cacheFormat is empty, and picks slices by id
     * only. An invalid map raises 422, which is rethrown as it is, while other exceptions and a
     * null map end in not found.
     */
    public void tileMap(RRequest rreq, ImageServiceClient isclient, String viewId) throws ServletException, IOException {

        TileMap tilemap = null;

        try {
            HashMap<String, String> processingInformationMap = isclient.getProcessingInformation();

            String mapName = processingInformationMap.get("mapName");
            String tileImageExtension = processingInformationMap.get("tileImageExtension");
            String rasterCacheDirectory = processingInformationMap.get("rasterCacheDirectory");
            String physicalCacheDir = processingInformationMap.get("physicalCacheDir");
            String cacheFormat = processingInformationMap.get("cacheFormat");
            TileReader.StorageMode storageMode = TileReader.StorageMode.COMPACT_V2;
            if (!RUtil.isEmptyString(cacheFormat)) {
                storageMode = TileReader.StorageMode.fromString(cacheFormat);
            }
            if (!RUtil.isEmptyString(rasterCacheDirectory)) {
                physicalCacheDir = rasterCacheDirectory;
            } else {
                String isDatastore = processingInformationMap.get("isDatastore");
                if (isDatastore == null || isDatastore.equals("false")) {
                    StringBuilder physicalCacheDirBuilder = new StringBuilder(physicalCacheDir);

                    String isCacheDirPresentStr = processingInformationMap.get("isCacheDirPresent");
                    boolean isCacheDirPresent = Boolean.parseBoolean(isCacheDirPresentStr);
                    if (isCacheDirPresent) {
                        // if a cache directory for the service is present, the cache lives under
                        // <physicalCacheDir>/<serviceName>_<serviceType>
                        String serviceName = rreq.getNamedToken("serviceName");
                        String serviceType = rreq.getNamedToken("serviceType");

                        physicalCacheDirBuilder.append("/").append(serviceName).append("_" + serviceType);
                        if (!RUtil.isEmptyString(viewId)) {
                            if (!isWithinFolder(physicalCacheDirBuilder.toString(), viewId)) {
                                rreq.throwNotFoundHE(true);
                                return;
                            }
                            physicalCacheDirBuilder.append("/").append(viewId);
                        }
                    }
                    physicalCacheDir = physicalCacheDirBuilder.toString();
                }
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

            boolean compactv2 = Boolean.parseBoolean(processingInformationMap.get("compactV2"));
            String layer = null;
            if (compactv2) {
                mapName = "";
                layer = "tile";
            }
            JSONObject sliceMap = isclient.getSliceMap();
            if (sliceMap != null) {
                int sliceId = getSliceId(rreq);
                String slicePath = getSlicePath(sliceMap, null, sliceId);
                if (RUtil.isEmptyString(slicePath)) {
                    rreq.throwNotFoundHE(true);
                    return;
                }

                layer = "_alllayers" + File.separator + slicePath;
            }

            // width and height are 0 here unless the five-argument constructor was used.
            tilemap = TileReader.getTileMap(physicalCacheDir, mapName, layer, level, row, col, width, height, tileImageExtension, storageMode, cacheRandomAccessFileType, connectionString);
            if (tilemap != null) {
                String data = tilemap.toJsonString();
                // The ETag is the hex of the JSON string's hashCode, so it changes only when the
                // content does.
                String etagValue = RUtil.getQuotedETag(Integer.toHexString(data.hashCode()));
                if (rreq.etagMatchTiles(etagValue)) {
                    return;
                }
                // The ETag check runs before the validity check, so a client whose ETag matches
                // gets no 422 even for an invalid map.
                if (!tilemap.isValid()) {
                    throw new HttpException(422, "Tiles not present");
                }
                byte tileMapBytes[] = data.getBytes();

                Map<String, Object> headers = new HashMap<String, Object>();
                headers.put("Content-Type", "application/json;charset=UTF-8");

                String cacheControl;
                if (Boolean.parseBoolean(processingInformationMap.get("isClientCachingAllowed")) == true) {
                    if (processingInformationMap.get("serviceMaxAge") != null) {
                        cacheControl = "max-age=" + processingInformationMap.get("serviceMaxAge");

                    } else {
                        cacheControl = "max-age=" + "86400";
                    }
                } else {
                    cacheControl = "max-age=" + "0,must-revalidate";
                }
                headers.put("Cache-Control", cacheControl);

                headers.put("ETag", etagValue);
                // The length is that of the encoded bytes, not the string's character count.
                headers.put("Content-Length", tileMapBytes.length);

                rreq.writeByteArrayResponse(tileMapBytes, headers);

                return;
            }
        } catch (Exception e) {
            RUtil.logger().log(Level.FINE, "Error in getting TileMap", new Object[] { level, row, col });

            // An HttpException, such as the 422 above, keeps its status; any other exception
            // becomes not found.
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            rreq.throwNotFoundHE(true);
        }
        rreq.throwNotFoundHE(true);
    }

    /**
     * Returns -1 when sliceId is absent. A non-numeric value throws NumberFormatException to the
     * caller.
     */
    private int getSliceId(RRequest rreq) {
        String sliceStr = rreq.param("sliceId");
        if (!RUtil.isEmptyString(sliceStr)) {
            return Integer.parseInt(sliceStr);
        }
        return -1;
    }

    /**
     * A non-numeric bandId throws NumberFormatException, which tile's inner catch handles like any
     * other failed read.
     */
    private int getBandId(RRequest rreq) {
        String bandIdStr = rreq.param("bandId");
        if (!RUtil.isEmptyString(bandIdStr)) {
            return Integer.parseInt(bandIdStr);
        }
        // Not defining bandid means bandid = 0, which is the default anyway
        return 0;
    }
}
