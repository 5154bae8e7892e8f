// Stand-in for the GIS engine's COM interop type IServerObjectExtensionType2Proxy (engine host over DCOM, not served): the members the server
// manager's beans (part 019) call. No engine runs here; calls on it fail with an AutomationException.
package com.esri.arcgis.server;

import com.esri.arcgis.interop.AutomationException;
import java.io.IOException;

public class IServerObjectExtensionType2Proxy implements IServerObjectExtensionType2 {
	public IServerObjectExtensionType2Proxy(Object o) {
	}

	public String getName() throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	public String getDisplayName() throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	public String getDescription() throws IOException {
		throw new AutomationException("no GIS engine here");
	}
}
