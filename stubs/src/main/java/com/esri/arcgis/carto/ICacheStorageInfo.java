// Stand-in for the GIS engine's COM interop type ICacheStorageInfo (engine host over DCOM, not served): the members the server
// manager's beans (part 019) call. No engine runs here; calls on it fail with an AutomationException.
package com.esri.arcgis.carto;

import java.io.IOException;

public interface ICacheStorageInfo {
	int getStorageFormat() throws IOException;
	void setStorageFormat(int a0) throws IOException;
	void setPacketSize(int a0) throws IOException;
}
