// Stand-in for the GIS server's SOAP API value type (not served): a plain data holder with the members the server
// manager (part 019) reads.
package com.esri.arcgisws;

public class EnvelopeN extends Geometry {
	private double XMin;

	public double getXMin() {
		return XMin;
	}

	public void setXMin(double XMin) {
		this.XMin = XMin;
	}

	private double YMin;

	public double getYMin() {
		return YMin;
	}

	public void setYMin(double YMin) {
		this.YMin = YMin;
	}

	private double XMax;

	public double getXMax() {
		return XMax;
	}

	public void setXMax(double XMax) {
		this.XMax = XMax;
	}

	private double YMax;

	public double getYMax() {
		return YMax;
	}

	public void setYMax(double YMax) {
		this.YMax = YMax;
	}

}
