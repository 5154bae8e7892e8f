// Stand-in for the GIS engine's COM interop type ISpatialReferenceFactory (engine host over DCOM, not served): the members the server
// manager's beans (part 019) call. No engine runs here; calls on it fail with an AutomationException.
package com.esri.arcgis.geometry;

import java.io.IOException;

public interface ISpatialReferenceFactory {
	IGeographicCoordinateSystem createGeographicCoordinateSystem(int a0) throws IOException;
}
