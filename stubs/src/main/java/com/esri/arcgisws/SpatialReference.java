// Stand-in for the GIS server's SOAP API value type (not served): a plain data holder with the members the server
// manager (part 019) reads.
package com.esri.arcgisws;

public class SpatialReference {
	private int WKID;

	public int getWKID() {
		return WKID;
	}

	public void setWKID(int WKID) {
		this.WKID = WKID;
	}

	private String WKT;

	public String getWKT() {
		return WKT;
	}

	public void setWKT(String WKT) {
		this.WKT = WKT;
	}

}
