// Stand-in for the GIS engine's COM interop type ICacheInfoProxy (engine host over DCOM, not served): the members the server
// manager's beans (part 019) call. No engine runs here; calls on it fail with an AutomationException.
package com.esri.arcgis.carto;

import com.esri.arcgis.interop.AutomationException;
import java.io.IOException;

public class ICacheInfoProxy implements ICacheInfo {
	public ICacheInfoProxy(Object o) {
	}

	public ITileCacheInfo getTileCacheInfo() throws IOException {
		throw new AutomationException("no GIS engine here");
	}
	public ITileImageInfo getTileImageInfo() throws IOException {
		throw new AutomationException("no GIS engine here");
	}
}
