// Stand-in for the GIS engine's COM interop type IGeoImageDescription (engine host over DCOM, not served): the members the server
// manager's beans (part 019) call. No engine runs here; calls on it fail with an AutomationException.
package com.esri.arcgis.carto;

import com.esri.arcgis.geometry.*;
import java.io.IOException;

public interface IGeoImageDescription {
	void setHeight(int a0) throws IOException;
	void setWidth(int a0) throws IOException;
	void setExtentByRef(IEnvelope a0) throws IOException;
}
