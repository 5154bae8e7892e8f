// Stand-in for the GIS engine's COM interop type ILODInfo (engine host over DCOM, not served): the members the server
// manager's beans (part 019) call. No engine runs here; calls on it fail with an AutomationException.
package com.esri.arcgis.carto;

import java.io.IOException;

public interface ILODInfo {
	double getScale() throws IOException;
	void setScale(double a0) throws IOException;
	void setLevelID(int a0) throws IOException;
}
