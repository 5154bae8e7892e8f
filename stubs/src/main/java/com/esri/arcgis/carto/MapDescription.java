// Stand-in for the GIS engine's COM interop type MapDescription (engine host over DCOM, not served): the members the server
// manager's beans (part 019) call. No engine runs here; calls on it fail with an AutomationException.
package com.esri.arcgis.carto;

import com.esri.arcgis.geometry.*;
import com.esri.arcgis.interop.AutomationException;
import java.io.IOException;

public class MapDescription implements IMapDescription {
	public MapDescription() {
	}

	public MapDescription(Object o) {
	}

	public static String getClsid() {
		return "MapDescription";
	}

	public void setMapArea(Object a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}
	public ISpatialReference getSpatialReference() throws IOException {
		throw new AutomationException("no GIS engine here");
	}
}
