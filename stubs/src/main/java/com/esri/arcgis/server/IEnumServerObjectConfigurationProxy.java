// Stand-in for the GIS engine's COM interop type IEnumServerObjectConfigurationProxy (engine host over DCOM, not served): the members the server
// manager's beans (part 019) call. No engine runs here; calls on it fail with an AutomationException.
package com.esri.arcgis.server;

import com.esri.arcgis.interop.AutomationException;
import java.io.IOException;

public class IEnumServerObjectConfigurationProxy implements IEnumServerObjectConfiguration {
	public IEnumServerObjectConfigurationProxy(Object o) {
	}

	public int getCount() throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	public IServerObjectConfiguration next() throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	public void reset() throws IOException {
		throw new AutomationException("no GIS engine here");
	}
}
