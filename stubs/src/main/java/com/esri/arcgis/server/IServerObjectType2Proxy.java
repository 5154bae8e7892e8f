// Stand-in for the GIS engine's COM interop type IServerObjectType2Proxy (engine host over DCOM, not served): the members the server
// manager's beans (part 019) call. No engine runs here; calls on it fail with an AutomationException.
package com.esri.arcgis.server;

import com.esri.arcgis.interop.AutomationException;
import java.io.IOException;

public class IServerObjectType2Proxy implements IServerObjectType2 {
	public IServerObjectType2Proxy(Object o) {
	}

	public String getDisplayName() throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	public String getName() throws IOException {
		throw new AutomationException("no GIS engine here");
	}
}
