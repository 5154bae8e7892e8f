// Stand-in for the GIS engine's geometry classes (com.esri.arcgis.geometry), used by the search test clients (002/003).
package com.esri.arcgis.geometry;

public class Envelope implements IEnvelope {
	private double xmin, ymin, xmax, ymax;

	public static String getClsid() {
		return Envelope.class.getName();
	}

	public void setXMin(double v) { xmin = v; }

	public void setYMin(double v) { ymin = v; }

	public void setXMax(double v) { xmax = v; }

	public void setYMax(double v) { ymax = v; }

	public double getXMin() { return xmin; }

	public double getYMin() { return ymin; }

	public double getXMax() { return xmax; }

	public double getYMax() { return ymax; }
}
