// Stand-in for the GIS engine's COM interop type IAISImageServerManager (engine host over DCOM, not served): the members the server
// manager's beans (part 019) call. No engine runs here; calls on it fail with an AutomationException.
package com.esri.arcgis.datasourcesraster;

import java.io.IOException;

public interface IAISImageServerManager {
	boolean connect(String a0, String a1) throws IOException;
}
