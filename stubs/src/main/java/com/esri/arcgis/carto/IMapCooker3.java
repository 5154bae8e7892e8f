// Stand-in for the GIS engine's COM interop type IMapCooker3 (engine host over DCOM, not served): the members the server
// manager's beans (part 019) call. No engine runs here; calls on it fail with an AutomationException.
package com.esri.arcgis.carto;

import java.io.IOException;

public interface IMapCooker3 extends IMapCooker2 {
	void writeTilingSchemeEx(ITileCacheInfo a0, ITileImageInfo a1, ICacheStorageInfo a2, ICacheDatasetInfo a3, String a4, String a5) throws IOException;
}
