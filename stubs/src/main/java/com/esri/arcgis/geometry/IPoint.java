// Stand-in for the GIS engine's COM interop type IPoint (engine host over DCOM, not served): the members the server
// manager's beans (part 019) call. No engine runs here; calls on it fail with an AutomationException.
package com.esri.arcgis.geometry;

import java.io.IOException;

public interface IPoint {
	double getX() throws IOException;
	double getY() throws IOException;
	void setX(double a0) throws IOException;
	void setY(double a0) throws IOException;
	void putCoords(double a0, double a1) throws IOException;
}
