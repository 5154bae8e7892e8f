// Stand-in for the GIS engine's COM interop type IMapDescription (engine host over DCOM, not served): the members the server
// manager's beans (part 019) call. No engine runs here; calls on it fail with an AutomationException.
package com.esri.arcgis.carto;

import com.esri.arcgis.geometry.*;
import java.io.IOException;

public interface IMapDescription {
	void setMapArea(Object a0) throws IOException;
	ISpatialReference getSpatialReference() throws IOException;
}
