// Stand-in for the GIS server's SOAP API value type (not served): a plain data holder with the members the server
// manager (part 019) reads.
package com.esri.arcgisws;

public class Color {
	private int red;

	public int getRed() {
		return red;
	}

	public void setRed(int red) {
		this.red = red;
	}

	private int green;

	public int getGreen() {
		return green;
	}

	public void setGreen(int green) {
		this.green = green;
	}

	private int blue;

	public int getBlue() {
		return blue;
	}

	public void setBlue(int blue) {
		this.blue = blue;
	}

}
