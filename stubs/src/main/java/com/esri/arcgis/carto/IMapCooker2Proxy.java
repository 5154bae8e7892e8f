// Stand-in for the GIS engine's COM interop type IMapCooker2Proxy (engine host over DCOM, not served): the members the server
// manager's beans (part 019) call. No engine runs here; calls on it fail with an AutomationException.
package com.esri.arcgis.carto;

import com.esri.arcgis.interop.AutomationException;
import java.io.IOException;

public class IMapCooker2Proxy implements IMapCooker2 {
	public IMapCooker2Proxy(Object o) {
	}

	public void connect(String a0, String a1, IMap a2) throws IOException {
		throw new AutomationException("no GIS engine here");
	}
	public void setDefaultLODInfos(int a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}
	public ITileCacheInfo getTileCacheInfo() throws IOException {
		throw new AutomationException("no GIS engine here");
	}
	public void setTileCacheInfoByRef(ITileCacheInfo a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}
	public void setAntialiasing(boolean a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}
	public void writeTilingScheme(ITileCacheInfo a0, ITileImageInfo a1, String a2, String a3) throws IOException {
		throw new AutomationException("no GIS engine here");
	}
}
