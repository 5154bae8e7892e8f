// Stand-in for the GIS server's SOAP API value type (not served): a plain data holder with the members the server
// manager (part 019) reads.
package com.esri.arcgisws;

public abstract class Unit {
	private int WKID;

	public int getWKID() {
		return WKID;
	}

	public void setWKID(int WKID) {
		this.WKID = WKID;
	}

	private double standardUnitsPerUnit;

	public double getStandardUnitsPerUnit() {
		return standardUnitsPerUnit;
	}

	public void setStandardUnitsPerUnit(double standardUnitsPerUnit) {
		this.standardUnitsPerUnit = standardUnitsPerUnit;
	}

}
