/*
 * Serves one globe tile, identified by the layer, face, level, row and column given to the
 * constructor. tile first looks for the file under the service's physical cache directory plus the
 * layer's folder name and answers from disk with ETag and Cache-Control headers. When the file is
 * missing or reading it throws, tile asks the service for the tile on demand if cache on demand is
 * enabled, and otherwise ends with not found. getOnDemandTile writes the service's bytes straight
 * to the response.
 */
package com.esri.client.app.globeserver;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.AGSResponse;
import com.esri.client.app.mapserver.TileDescriptor;
import com.esri.client.app.mapserver.TileReader;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.globeserver.GlobeServiceClient;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.util.RUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import javax.servlet.ServletException;

/**
 * Handles requests for tiles.
 */
public class GlobeTileHandler implements RHandler {

  // Path params
  private int layerId, face, level;
  /**
   * These tile coordinates are fixed at construction, so each handler instance answers for a
   * single tile.
   */
  private long row, col;
  
  protected final static String GLOBE_TILE_CONTENT_TYPE = "application/octet-stream";  

  public GlobeTileHandler(int layerId, int face, int level, long row, long col){
    this.layerId = layerId;
    this.face = face;
    this.level = level;
    this.row = row;
    this.col = col;
  }
  
  public void service(RRequest rreq) throws IOException, ServletException {
    String serviceName = rreq.getNamedToken("serviceName");
    GlobeServiceClient gsClient = new GlobeServiceClient(serviceName);
    tile(rreq, gsClient);
  }

  /**
   * Serves a tile from the layer's cache directory.
   * If the tile is not found, the tile is requested from the server when cache on demand is enabled
   * for the service; otherwise a not-found error is raised.
   */
  public void tile(RRequest rreq, GlobeServiceClient gsClient) throws ServletException, IOException {
    String physicalCacheDir = gsClient.getPhysicalCacheDir();
    TileReader.StorageMode storageMode = TileReader.StorageMode.EXPLODED;
    // A null cache directory skips the layer-folder step and is passed to TileReader unchanged.
    if (physicalCacheDir != null) {
      StringBuilder physicalCacheDirBuilder = new StringBuilder(physicalCacheDir);
      String layerFolderName = gsClient.getLayerFolderName(layerId);
      // A layer without a folder name cannot be located on disk, so not found is raised before any
      // lookup.
      if (RUtil.isEmptyString(layerFolderName))
        rreq.throwNotFoundHE(true);
      
      // For example, the cache directory "C:/cache" and the folder "elev" give "C:/cache/elev".
      physicalCacheDirBuilder.append("/").append(layerFolderName);
      physicalCacheDir = physicalCacheDirBuilder.toString();
    }
    
    try {
      // The face is passed as a "/T" subfolder, e.g. face 2 becomes "/T2"; storageMode is
      // EXPLODED, as set above.
      TileDescriptor descriptor = TileReader.getTileDescriptor(physicalCacheDir, null, 
          "/T" + face, level, row, col, null, storageMode);
      String tilePath = descriptor.getTilePath();
      File tileFile = new File(tilePath);
      boolean tileExists = tileFile.exists();
      if (tileExists) {
        // The ETag is the file's last-modified time in hex, e.g. 255 gives "ff"; on a match the
        // method returns without writing the file.
        if (rreq.etagMatch(Long.toHexString(tileFile.lastModified())))
          return;
        Map<String, Object> headers = new HashMap<String,Object>();
        headers.put("Content-Type", GLOBE_TILE_CONTENT_TYPE);        
        // 86400 seconds is one day; when the service disallows client caching, the client must
        // revalidate each time.
        String cacheControl = gsClient.isClientCachingAllowed() ? "max-age=86400" : "max-age=0,must-revalidate";
        headers.put("Cache-Control", cacheControl);
        if (storageMode == TileReader.StorageMode.EXPLODED) {            
          headers.put("Content-Length", tileFile.length());
          rreq.writeFile(tileFile, headers);
        }
        return;
      }
    } catch (Exception e) {
      // Any failure while locating or sending the cached tile is only logged at FINE, and control
      // falls through to the on-demand path as if the tile were missing.
      RUtil.logger().log(Level.FINE, "9019$TILE_NOT_ACCESSIBLE", new Object[]{level, row, col});
    }
    
    // If tile not found, then request as on-demand
    if (gsClient.isCacheOnDemand()) {
      try {
        RUtil.logger().log(Level.FINE, "9020$ATTEMPT_TILE_ON_DEMAND", new Object[]{level, row, col});
        getOnDemandTile(rreq, gsClient, storageMode, physicalCacheDir);
        return; 
      } catch (Exception e2) {
        RUtil.logger().log(Level.FINEST, "9021$FAIL_TILE_ON_DEMAND", new Object[]{level, row, col});
      }
    }
    rreq.throwNotFoundHE(true);
  }

  private void getOnDemandTile(RRequest rreq, GlobeServiceClient gsClient, TileReader.StorageMode storageMode, String physicalCacheDir) throws ServletException, IOException {
    JSONObject params = new JSONObject();
    // The tile address is sent under the names face, level, row and column to the layer's tile
    // resource, e.g. layer 3 gives the path "3/tile".
    params.put("face", face);
    params.put("level", level);
    params.put("row", row);
    params.put("column", col);

    // request the tile from the server into an in-memory byte array
    AGSResponse response = gsClient.handleRequest(layerId + "/tile", "", params, ClientAppUtil.createAGSInput(rreq));
    // The bytes go out as octet-stream with no Cache-Control or ETag, unlike tiles read from disk.
    rreq.writeByteArrayResponse(response.getResponse(), RUtil.toMap("Content-Type", GLOBE_TILE_CONTENT_TYPE));
  }

}
