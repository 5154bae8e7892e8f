// Stand-in for the GIS engine's COM interop type IServerObjectConfiguration2Proxy (engine host over DCOM, not served): the members the server
// manager's beans (part 019) call. No engine runs here; calls on it fail with an AutomationException.
package com.esri.arcgis.server;

import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.system.*;
import java.io.IOException;

public class IServerObjectConfiguration2Proxy implements IServerObjectConfiguration2 {
	public IServerObjectConfiguration2Proxy(Object o) {
	}

	public void deserialize(String a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	public IPropertySet getInfo() throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	public boolean isExtensionEnabled(String a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	public String serialize() throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	public void setName(String a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	public void setTypeName(String a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	public IPropertySet getProperties() throws IOException {
		throw new AutomationException("no GIS engine here");
	}
}
