// Stand-in for the GIS engine's COM interop type IKmlServerProxy (engine host over DCOM, not served): the members the server
// manager's beans (part 019) call. No engine runs here; calls on it fail with an AutomationException.
package com.esri.arcgis.globecore;

import com.esri.arcgis.interop.AutomationException;
import java.io.IOException;

public class IKmlServerProxy implements IKmlServer {
	public IKmlServerProxy(Object o) {
	}

	public String getIDList() throws IOException {
		throw new AutomationException("no GIS engine here");
	}
}
