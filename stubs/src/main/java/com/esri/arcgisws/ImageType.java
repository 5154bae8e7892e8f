// Stand-in for the GIS server's SOAP API value type (not served): a plain data holder with the members the server
// manager (part 019) reads.
package com.esri.arcgisws;

public class ImageType {
	private EsriImageFormat imageFormat;

	public EsriImageFormat getImageFormat() {
		return imageFormat;
	}

	public void setImageFormat(EsriImageFormat imageFormat) {
		this.imageFormat = imageFormat;
	}

	private EsriImageReturnType imageReturnType;

	public EsriImageReturnType getImageReturnType() {
		return imageReturnType;
	}

	public void setImageReturnType(EsriImageReturnType imageReturnType) {
		this.imageReturnType = imageReturnType;
	}

}
