// Stand-in for the GIS engine's COM interop type ISpatialReference (engine host over DCOM, not served): the members the server
// manager's beans (part 019) call. No engine runs here; calls on it fail with an AutomationException.
package com.esri.arcgis.geometry;

import java.io.IOException;

public interface ISpatialReference {
	String getName() throws IOException;
	void getDomain(double[] a0, double[] a1, double[] a2, double[] a3) throws IOException;
}
