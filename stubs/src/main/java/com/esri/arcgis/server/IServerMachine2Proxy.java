// Stand-in for the GIS engine's COM interop type IServerMachine2Proxy (engine host over DCOM, not served): the members the server
// manager's beans (part 019) call. No engine runs here; calls on it fail with an AutomationException.
package com.esri.arcgis.server;

import com.esri.arcgis.interop.AutomationException;
import java.io.IOException;

public class IServerMachine2Proxy implements IServerMachine2 {
	public IServerMachine2Proxy(Object o) {
	}

	public int getCapacity() throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	public void setCapacity(int a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	public String getDescription() throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	public String getName() throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	public void setDescription(String a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	public void setName(String a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}
}
