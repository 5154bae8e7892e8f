// Stand-in for the GIS server's SOAP API value type (not served): a plain data holder with the members the server
// manager (part 019) reads.
package com.esri.arcgisws;

public class TimeReference {
	private String timeZoneNameID;

	public String getTimeZoneNameID() {
		return timeZoneNameID;
	}

	public void setTimeZoneNameID(String timeZoneNameID) {
		this.timeZoneNameID = timeZoneNameID;
	}

}
