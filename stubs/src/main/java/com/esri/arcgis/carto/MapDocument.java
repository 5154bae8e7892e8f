// Stand-in for the GIS engine's COM interop type MapDocument (engine host over DCOM, not served): the members the server
// manager's beans (part 019) call. No engine runs here; calls on it fail with an AutomationException.
package com.esri.arcgis.carto;

import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.carto.IMap;
import java.io.IOException;

public class MapDocument implements IMapDocument {
	public MapDocument(Object o) {
	}

	public IMap getMap(int a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	public int getMapCount() throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	public void open(String a0, String a1) throws IOException {
		throw new AutomationException("no GIS engine here");
	}
}
