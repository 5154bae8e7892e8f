// Stand-in for the GIS engine's COM interop type AISImageServerManager (engine host over DCOM, not served): the members the server
// manager's beans (part 019) call. No engine runs here; calls on it fail with an AutomationException.
package com.esri.arcgis.datasourcesraster;

import com.esri.arcgis.interop.AutomationException;
import java.io.IOException;

public class AISImageServerManager implements IAISImageServerManager {
	public AISImageServerManager(Object o) {
	}

	public boolean connect(String a0, String a1) throws IOException {
		throw new AutomationException("no GIS engine here");
	}
}
