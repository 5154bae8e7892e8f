// Stand-in for the GIS engine's COM interop type IDriveProxy (engine host over DCOM, not served): the members the server
// manager's beans (part 019) call. No engine runs here; calls on it fail with an AutomationException.
package com.esri.arcgis.scrrun;

import com.esri.arcgis.interop.AutomationException;
import java.io.IOException;

public class IDriveProxy implements IDrive {
	public IDriveProxy(Object o) {
	}

	public String getPath() throws IOException {
		throw new AutomationException("no GIS engine here");
	}
}
