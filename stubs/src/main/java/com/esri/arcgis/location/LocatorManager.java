// Stand-in for the GIS engine's COM interop type LocatorManager (engine host over DCOM, not served): the members the server
// manager's beans (part 019) call. No engine runs here; calls on it fail with an AutomationException.
package com.esri.arcgis.location;

import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.geodatabase.*;
import java.io.IOException;

public class LocatorManager {
	public LocatorManager(Object o) {
	}

	public ILocatorWorkspace getLocatorWorkspace(IWorkspace a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}
}
