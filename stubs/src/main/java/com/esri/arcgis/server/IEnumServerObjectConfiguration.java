// Stand-in for the GIS engine's COM interop type IEnumServerObjectConfiguration (engine host over DCOM, not served): the members the server
// manager's beans (part 019) call. No engine runs here; calls on it fail with an AutomationException.
package com.esri.arcgis.server;

import java.io.IOException;

public interface IEnumServerObjectConfiguration {
	int getCount() throws IOException;
	IServerObjectConfiguration next() throws IOException;
	void reset() throws IOException;
}
