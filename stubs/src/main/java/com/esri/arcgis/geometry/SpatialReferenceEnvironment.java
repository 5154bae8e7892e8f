// Stand-in for the GIS engine's COM interop type SpatialReferenceEnvironment (engine host over DCOM, not served): the members the server
// manager's beans (part 019) call. No engine runs here; calls on it fail with an AutomationException.
package com.esri.arcgis.geometry;

import com.esri.arcgis.interop.AutomationException;
import java.io.IOException;

public class SpatialReferenceEnvironment implements ISpatialReferenceFactory {
	public SpatialReferenceEnvironment(Object o) {
	}

	public IGeographicCoordinateSystem createGeographicCoordinateSystem(int a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}
}
