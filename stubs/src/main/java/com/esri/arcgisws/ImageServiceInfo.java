// Stand-in for the GIS server's SOAP API value type (not served): a plain data holder with the members the server
// manager (part 019) reads.
package com.esri.arcgisws;

public class ImageServiceInfo {
	private Geometry extent;

	public Geometry getExtent() {
		return extent;
	}

	public void setExtent(Geometry extent) {
		this.extent = extent;
	}

	private int bandCount;

	public int getBandCount() {
		return bandCount;
	}

	public void setBandCount(int bandCount) {
		this.bandCount = bandCount;
	}

}
