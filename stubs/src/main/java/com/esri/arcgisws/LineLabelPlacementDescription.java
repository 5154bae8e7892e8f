// Stand-in for the GIS server's SOAP API value type (not served): a plain data holder with the members the server
// manager (part 019) reads.
package com.esri.arcgisws;

public class LineLabelPlacementDescription extends LabelPlacementDescription {
	private Enum<?> type;

	public Enum<?> getType() {
		return type;
	}

	public void setType(Enum<?> type) {
		this.type = type;
	}

}
