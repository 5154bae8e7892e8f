// Stand-in for the GIS engine's COM interop type UnknownCoordinateSystem (engine host over DCOM, not served): the members the server
// manager's beans (part 019) call. No engine runs here; calls on it fail with an AutomationException.
package com.esri.arcgis.geometry;

import com.esri.arcgis.interop.AutomationException;
import java.io.IOException;

public class UnknownCoordinateSystem implements ISpatialReference {
	public UnknownCoordinateSystem() {
	}

	public UnknownCoordinateSystem(Object o) {
	}

	public static String getClsid() {
		return "UnknownCoordinateSystem";
	}

	public String getName() throws IOException {
		throw new AutomationException("no GIS engine here");
	}
	public void getDomain(double[] a0, double[] a1, double[] a2, double[] a3) throws IOException {
		throw new AutomationException("no GIS engine here");
	}
}
