// Stand-in for the GIS engine's COM interop type IMapDocument (engine host over DCOM, not served): the members the server
// manager's beans (part 019) call. No engine runs here; calls on it fail with an AutomationException.
package com.esri.arcgis.carto;

import java.io.IOException;

public interface IMapDocument {
	IMap getMap(int a0) throws IOException;
	int getMapCount() throws IOException;
	void open(String a0, String a1) throws IOException;
}
