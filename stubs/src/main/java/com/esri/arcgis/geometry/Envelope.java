// Stand-in for the GIS engine's COM interop type Envelope (engine host over DCOM, not served): the members the server
// manager's beans (part 019) call. No engine runs here; calls on it fail with an AutomationException.
package com.esri.arcgis.geometry;

import com.esri.arcgis.interop.AutomationException;
import java.io.IOException;

public class Envelope implements IEnvelope {
	public Envelope() {
	}

	public Envelope(Object o) {
	}

	public static String getClsid() {
		return "Envelope";
	}

	public double getXMin() throws IOException {
		throw new AutomationException("no GIS engine here");
	}
	public double getYMin() throws IOException {
		throw new AutomationException("no GIS engine here");
	}
	public double getXMax() throws IOException {
		throw new AutomationException("no GIS engine here");
	}
	public double getYMax() throws IOException {
		throw new AutomationException("no GIS engine here");
	}
	public IPoint getUpperLeft() throws IOException {
		throw new AutomationException("no GIS engine here");
	}
	public void putCoords(double a0, double a1, double a2, double a3) throws IOException {
		throw new AutomationException("no GIS engine here");
	}
}
