// Stand-in for the GIS engine's COM interop type Point (engine host over DCOM, not served): the members the server
// manager's beans (part 019) call. No engine runs here; calls on it fail with an AutomationException.
package com.esri.arcgis.geometry;

import com.esri.arcgis.interop.AutomationException;
import java.io.IOException;

public class Point implements IPoint {
	public Point() {
	}

	public Point(Object o) {
	}

	public static String getClsid() {
		return "Point";
	}

	public double getX() throws IOException {
		throw new AutomationException("no GIS engine here");
	}
	public double getY() throws IOException {
		throw new AutomationException("no GIS engine here");
	}
	public void setX(double a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}
	public void setY(double a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}
	public void putCoords(double a0, double a1) throws IOException {
		throw new AutomationException("no GIS engine here");
	}
}
