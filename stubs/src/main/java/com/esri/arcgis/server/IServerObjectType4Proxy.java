// Stand-in for the GIS engine's COM interop type IServerObjectType4Proxy (engine host over DCOM, not served): the members the server
// manager's beans (part 019) call. No engine runs here; calls on it fail with an AutomationException.
package com.esri.arcgis.server;

import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.system.*;
import java.io.IOException;

public class IServerObjectType4Proxy implements IServerObjectType4 {
	public IServerObjectType4Proxy(Object o) {
	}

	public IPropertySet getInfo() throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	public String getDisplayName() throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	public String getName() throws IOException {
		throw new AutomationException("no GIS engine here");
	}
}
