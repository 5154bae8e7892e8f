// Stand-in for the GIS engine's COM interop type IRasterLayerProxy (engine host over DCOM, not served): the members the server
// manager's beans (part 019) call. No engine runs here; calls on it fail with an AutomationException.
package com.esri.arcgis.carto;

import com.esri.arcgis.interop.AutomationException;
import java.io.IOException;

public class IRasterLayerProxy implements IRasterLayer {
	public IRasterLayerProxy(Object o) {
	}

	public Object getRaster() throws IOException {
		throw new AutomationException("no GIS engine here");
	}
}
