// Stand-in for the GIS engine's COM interop type ITiledMapServer (engine host over DCOM, not served): the members the server
// manager's beans (part 019) call. No engine runs here; calls on it fail with an AutomationException.
package com.esri.arcgis.carto;

import java.io.IOException;

public interface ITiledMapServer {
	boolean isFixedScaleMap(String a0) throws IOException;
	boolean hasLayerCache(String a0, int a1) throws IOException;
	boolean hasSingleFusedMapCache(String a0) throws IOException;
	ITileCacheInfo getTileCacheInfo(String a0) throws IOException;
	ITileImageInfo getTileImageInfo(String a0) throws IOException;
	ICacheStorageInfo getCacheStorageInfo(String a0) throws IOException;
}
