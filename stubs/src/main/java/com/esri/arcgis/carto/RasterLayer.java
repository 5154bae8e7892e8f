// Stand-in for the GIS engine's COM interop type RasterLayer (engine host over DCOM, not served): the members the server
// manager's beans (part 019) call. No engine runs here; calls on it fail with an AutomationException.
package com.esri.arcgis.carto;

import com.esri.arcgis.interop.AutomationException;
import java.io.IOException;

public class RasterLayer implements IRasterLayer {
	public RasterLayer(Object o) {
	}

	public void createFromFilePath(String a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	public Object getRaster() throws IOException {
		throw new AutomationException("no GIS engine here");
	}
}
