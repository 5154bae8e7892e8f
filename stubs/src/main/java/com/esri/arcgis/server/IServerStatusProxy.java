// Stand-in for the GIS engine's COM interop type IServerStatusProxy (engine host over DCOM, not served): the members the server
// manager's beans (part 019) call. No engine runs here; calls on it fail with an AutomationException.
package com.esri.arcgis.server;

import com.esri.arcgis.interop.AutomationException;
import java.io.IOException;

public class IServerStatusProxy implements IServerStatus {
	public IServerStatusProxy(Object o) {
	}

	public IServerMachineStatus getMachineStatus(String a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	public java.util.Date getStartTime() throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	public boolean isEnabled() throws IOException {
		throw new AutomationException("no GIS engine here");
	}
}
