// Stand-in for the GIS engine's COM interop type IMapCooker2 (engine host over DCOM, not served): the members the server
// manager's beans (part 019) call. No engine runs here; calls on it fail with an AutomationException.
package com.esri.arcgis.carto;

import java.io.IOException;

public interface IMapCooker2 extends IMapCooker {
	void writeTilingScheme(ITileCacheInfo a0, ITileImageInfo a1, String a2, String a3) throws IOException;
}
