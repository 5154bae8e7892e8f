// Stand-in for the GIS server's SOAP API value type (not served): a SOAP array of strings.
package com.esri.arcgisws;

public class ArrayOfString {
	private String[] string;

	public String[] getString() {
		return string;
	}

	public void setString(String[] string) {
		this.string = string;
	}
}
