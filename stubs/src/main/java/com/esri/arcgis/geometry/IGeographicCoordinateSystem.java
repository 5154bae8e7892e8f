// Stand-in for the GIS engine's COM interop type IGeographicCoordinateSystem (engine host over DCOM, not served): the members the server
// manager's beans (part 019) call. No engine runs here; calls on it fail with an AutomationException.
package com.esri.arcgis.geometry;

import java.io.IOException;

public interface IGeographicCoordinateSystem extends ISpatialReference {
	void setFalseOriginAndUnits(double a0, double a1, double a2) throws IOException;
}
