// Stand-in for the GIS engine's COM interop type IServerObjectManager2Proxy (engine host over DCOM, not served): the members the server
// manager's beans (part 019) call. No engine runs here; calls on it fail with an AutomationException.
package com.esri.arcgis.server;

import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.system.*;
import java.io.IOException;

public class IServerObjectManager2Proxy implements IServerObjectManager2 {
	public IServerObjectManager2Proxy(Object o) {
	}

	public IPropertySet getSystemInfo() throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	public IEnumServerObjectConfigurationInfo getConfigurationInfos() throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	public IServerObjectConfigurationInfo getConfigurationInfo(String name, String type) throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	public IServerContext createServerContext(String name, String type) throws IOException {
		throw new AutomationException("no GIS engine here");
	}
}
