package com.esri.arcgis.rest.handler.globeserver;

import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.mapserver.TileDescriptor;
import com.esri.arcgis.rest.handler.mapserver.TileReader;
import com.esri.arcgis.rest.handler.util.ClientAppUtil;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.globeserver.GlobeServiceClient;

import jakarta.servlet.ServletException;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * Serves one cached globe tile. If the tile is absent or unreadable, it tries on-demand generation
 * when the service allows it, and otherwise answers not found.
 */
public class GlobeTileHandler implements RHandler

{
	private int  layerId;
	private int  face;
	private int  level;
	private long row;
	private long col;
	
	protected static final String GLOBE_TILE_CONTENT_TYPE = "application/octet-stream";

	/**
	 * The tile coordinates are fixed at construction, so each instance serves a single tile.
	 */
	public GlobeTileHandler(int layerId, int face, int level, long row, long col){
		this.layerId = layerId;
		this.face = face;
		this.level = level;
		this.row = row;
		this.col = col;
	}

	@Override
	public void service(RRequest rreq) throws IOException, ServletException {
		String serviceName = rreq.getNamedToken("serviceName");
		GlobeServiceClient gsClient = new GlobeServiceClient(serviceName);
		tile(rreq, gsClient);
	}

	public void tile(RRequest rreq, GlobeServiceClient gsClient) throws ServletException, IOException 

	{
		// get cache info from Globeservice.
		String physicalCacheDir = gsClient.getPhysicalCacheDir();

		// assume exploded cache storage
		TileReader.StorageMode storageMode = TileReader.StorageMode.EXPLODED;

        // With a cache directory, the path becomes cacheDir + "/" + the layer's folder name. An
        // empty folder name answers not found. Without a directory, null is passed on to
        // TileReader.
        if (physicalCacheDir != null) 
        {
        // if the cache directory is available, construct the cache path for the
        // current layer and use that as physical cache
        	StringBuilder physicalCacheDirBuilder = new StringBuilder(physicalCacheDir);
        	String layerFolderName = gsClient.getLayerFolderName(layerId);
        	if (RUtil.isEmptyString(layerFolderName)) {
        		rreq.throwNotFoundHE(true);
        	}
        	physicalCacheDirBuilder.append("/").append(layerFolderName);
        	physicalCacheDir = physicalCacheDirBuilder.toString();
        }
		
        // The face is passed as a folder name, e.g. face 3 becomes "/T3". Any exception while
        // locating or sending the tile is logged, then falls through to the on-demand attempt.
        try 
        {
        	// get the tile descriptor for the face/level/row/col using the storage mode.
        	// The descriptor returns the bundle instance, if any, so it can be closed.
        	TileDescriptor descriptor = TileReader.getTileDescriptor(physicalCacheDir,
        			null, "/T"+face, level, row, col,gsClient.getTileImageExtension(),storageMode);

            // get the full tile path from descriptor
            String tilePath = descriptor.getTilePath();
            File tileFile = new File(tilePath);

            // mark if tile exists
            boolean tileExists = tileFile.exists();
            
            // verify file exists.
        	if (tileExists) 
        	{

        		// valid, check ETag and see if cached tile is up to date
        		if (rreq.etagMatch(Long.toHexString(tileFile.lastModified()))) 
        		{
        			// close file if bundled 
        			if(descriptor.getTileBundle()!=null){
        				// The ETag is the hex of the file's last-modified milliseconds, e.g.
        				// 1700000000000 gives "18bcfe56800". On a match, the bundle is closed and
        				// nothing more is written here.
        				rreq.closeFile(descriptor.getTileBundle());
        			}
        		    return;
        		} 

        		// send the cached tile; client caching depends on the service setting
        		Map<String, Object> headers = new HashMap<String, Object>();
        			headers.put("Content-Type", GLOBE_TILE_CONTENT_TYPE);
        		// Caching allowed means one day (86400 s). Otherwise the client must revalidate
        		// every time.
        		String cacheControl = gsClient.isClientCachingAllowed() ? "max-age=86400" 
            		: "max-age=0,must-revalidate";
        		headers.put("Cache-Control", cacheControl);
        	
        		//write tile
        		if (storageMode == TileReader.StorageMode.EXPLODED) // exploded tiles are readable as File objects
        		{
        			// Only the EXPLODED mode writes the file, and storageMode is always EXPLODED
        			// here.
        			headers.put("Content-Length", tileFile.length());
        			rreq.writeFile(tileFile, headers);
        		} 
        		
        		// exit if tile/bundle processed
        		return;
        	}
        } catch (Exception e) {
        	// tile does not exist or not accessible
        		RUtil.logger().log(Level.FINE, "9019$TILE_NOT_ACCESSIBLE", new Object[] { level, row, col });
        }

        // is cache on demand, try to make new tile.
        if (gsClient.isCacheOnDemand()) 
        	try 
        	{
        	// A failure here is logged at FINEST and ends in not found.
        	RUtil.logger().log(Level.FINE, "9020$ATTEMPT_TILE_ON_DEMAND", new Object[] { level, row, col });

        	// fetch tile from globe service
        	getOnDemandTile(rreq, gsClient, storageMode, physicalCacheDir);
        	return;
        } catch (Exception e) {
        	// log failure to create on demand tile
        	RUtil.logger().log(Level.FINEST, "9021$FAIL_TILE_ON_DEMAND", new Object[] { level, row, col });
        }
        
        // if this code is reached, then the tile doesn't exist and can't be 
        // created on demand.  Return not found.
        rreq.throwNotFoundHE(true);
	}
	
	
	/**
	 * Tries to fetch a cache tile from the globe service
	 * 
	 * @param rreq - the request
	 * @param gsClient - service
	 * @param storageMode - the storageMode for the tile
	 * @param physicalCacheDir - the physical cache directory of the layer
	 * @throws ServletException
	 * @throws IOException
	 */
	private void getOnDemandTile(RRequest rreq, GlobeServiceClient gsClient, TileReader.StorageMode storageMode, String physicalCacheDir) throws ServletException, IOException

	{
		// The service's tile operation takes the column as "column", not "col".
		JSONObject params = new JSONObject();
		params.put("face", face);
		params.put("level", level);
		params.put("row", row);
		params.put("column", col);

		// Get the tile on demand from the layer's tile operation
		AGSResponse response = gsClient.handleRequest(layerId + "/tile", "", params, ClientAppUtil.createAGSInput(rreq));

		// The on-demand tile is sent without Cache-Control or ETag headers.
		rreq.writeByteArrayResponse(response.getResponse(), RUtil.toMap("Content-Type", GLOBE_TILE_CONTENT_TYPE));
				
	}
	
}
