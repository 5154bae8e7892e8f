// Stand-in for the GIS engine's COM interop type IServerObjectExtensionManagerProxy (engine host over DCOM, not served): the members the server
// manager's beans (part 019) call. No engine runs here; calls on it fail with an AutomationException.
package com.esri.arcgis.server;

import com.esri.arcgis.interop.AutomationException;
import java.io.IOException;

public class IServerObjectExtensionManagerProxy implements IServerObjectExtensionManager {
	public IServerObjectExtensionManagerProxy(Object o) {
	}

	public IServerObjectExtension findExtensionByTypeName(String a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}
}
