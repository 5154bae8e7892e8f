// Stand-in for the GIS server's SOAP API value type (not served): a plain data holder with the members the server
// manager (part 019) reads.
package com.esri.arcgisws;

public class RelationResult {
	private int geometry1Index;

	public int getGeometry1Index() {
		return geometry1Index;
	}

	public void setGeometry1Index(int geometry1Index) {
		this.geometry1Index = geometry1Index;
	}

	private int geometry2Index;

	public int getGeometry2Index() {
		return geometry2Index;
	}

	public void setGeometry2Index(int geometry2Index) {
		this.geometry2Index = geometry2Index;
	}

}
