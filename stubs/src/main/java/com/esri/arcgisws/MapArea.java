// Stand-in for the GIS server's SOAP API value type (not served): a plain data holder with the members the server
// manager (part 019) reads.
package com.esri.arcgisws;

public class MapArea {
	private EnvelopeN extent;

	public EnvelopeN getExtent() {
		return extent;
	}

	public void setExtent(EnvelopeN extent) {
		this.extent = extent;
	}

}
