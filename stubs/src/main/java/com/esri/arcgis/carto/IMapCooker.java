// Stand-in for the GIS engine's COM interop type IMapCooker (engine host over DCOM, not served): the members the server
// manager's beans (part 019) call. No engine runs here; calls on it fail with an AutomationException.
package com.esri.arcgis.carto;

import java.io.IOException;

public interface IMapCooker {
	void connect(String a0, String a1, IMap a2) throws IOException;
	void setDefaultLODInfos(int a0) throws IOException;
	ITileCacheInfo getTileCacheInfo() throws IOException;
	void setTileCacheInfoByRef(ITileCacheInfo a0) throws IOException;
	void setAntialiasing(boolean a0) throws IOException;
}
