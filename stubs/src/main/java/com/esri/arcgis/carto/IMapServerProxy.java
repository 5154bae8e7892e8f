// Stand-in for the GIS engine's COM interop type IMapServerProxy (engine host over DCOM, not served): the members the server
// manager's beans (part 019) call. No engine runs here; calls on it fail with an AutomationException.
package com.esri.arcgis.carto;

import com.esri.arcgis.interop.AutomationException;
import java.io.IOException;

public class IMapServerProxy implements IMapServer {
	public IMapServerProxy(Object o) {
	}

	public IMapServerInfo getServerInfo(String a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}
	public String getDefaultMapName() throws IOException {
		throw new AutomationException("no GIS engine here");
	}
	public IImageResult exportMapImage(IMapDescription a0, IImageDescription a1) throws IOException {
		throw new AutomationException("no GIS engine here");
	}
}
