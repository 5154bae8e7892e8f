// Stand-in for the GIS server's SOAP API value type (not served): a plain data holder with the members the server
// manager (part 019) reads.
package com.esri.arcgisws;

public class GeoImageDescription {
	private EnvelopeN extent;

	public EnvelopeN getExtent() {
		return extent;
	}

	public void setExtent(EnvelopeN extent) {
		this.extent = extent;
	}

	private int[] bandIDs;

	public int[] getBandIDs() {
		return bandIDs;
	}

	public void setBandIDs(int[] bandIDs) {
		this.bandIDs = bandIDs;
	}

	private Integer compressionQuality;

	public Integer getCompressionQuality() {
		return compressionQuality;
	}

	public void setCompressionQuality(Integer compressionQuality) {
		this.compressionQuality = compressionQuality;
	}

	private int width;

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	private int height;

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	private RstResamplingTypes interpolation;

	public RstResamplingTypes getInterpolation() {
		return interpolation;
	}

	public void setInterpolation(RstResamplingTypes interpolation) {
		this.interpolation = interpolation;
	}

}
