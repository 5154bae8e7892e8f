// Stand-in for the GIS engine's COM interop type IServerLog2Proxy (engine host over DCOM, not served): the members the server
// manager's beans (part 019) call. No engine runs here; calls on it fail with an AutomationException.
package com.esri.arcgis.server;

import com.esri.arcgis.interop.AutomationException;
import java.io.IOException;

public class IServerLog2Proxy implements IServerLog2 {
	public IServerLog2Proxy(Object o) {
	}

	public void releaseLog() throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	public IServerLogQuery createQuery() throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	public String getLogRecords(IServerLogQuery a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}
}
