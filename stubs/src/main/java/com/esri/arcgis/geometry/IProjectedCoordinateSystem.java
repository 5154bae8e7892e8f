// Stand-in for the GIS engine's COM interop type IProjectedCoordinateSystem (engine host over DCOM, not served): the members the server
// manager's beans (part 019) call. No engine runs here; calls on it fail with an AutomationException.
package com.esri.arcgis.geometry;

import java.io.IOException;

public interface IProjectedCoordinateSystem extends ISpatialReference {
	IProjection getProjection() throws IOException;
}
