// Stand-in for the GIS engine's COM interop type IRasterPropsProxy (engine host over DCOM, not served): the members the server
// manager's beans (part 019) call. No engine runs here; calls on it fail with an AutomationException.
package com.esri.arcgis.datasourcesraster;

import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.geometry.*;
import com.esri.arcgis.geometry.*;
import java.io.IOException;

public class IRasterPropsProxy implements IRasterProps {
	public IRasterPropsProxy(Object o) {
	}

	public ISpatialReference getSpatialReference() throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	public int getWidth() throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	public int getHeight() throws IOException {
		throw new AutomationException("no GIS engine here");
	}
}
