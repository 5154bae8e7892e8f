// Stand-in for the GIS server's SOAP API value type (not served): a plain data holder with the members the server
// manager (part 019) reads.
package com.esri.arcgisws;

public class ImageDisplay {
	private int imageWidth;

	public int getImageWidth() {
		return imageWidth;
	}

	public void setImageWidth(int imageWidth) {
		this.imageWidth = imageWidth;
	}

	private int imageHeight;

	public int getImageHeight() {
		return imageHeight;
	}

	public void setImageHeight(int imageHeight) {
		this.imageHeight = imageHeight;
	}

	private double imageDPI;

	public double getImageDPI() {
		return imageDPI;
	}

	public void setImageDPI(double imageDPI) {
		this.imageDPI = imageDPI;
	}

}
