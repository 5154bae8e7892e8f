// Stand-in for the GIS server's SOAP API value type (not served): a plain data holder with the members the server
// manager (part 019) reads.
package com.esri.arcgisws;

public class TileImageInfo {
	private String cacheTileFormat;

	public String getCacheTileFormat() {
		return cacheTileFormat;
	}

	public void setCacheTileFormat(String cacheTileFormat) {
		this.cacheTileFormat = cacheTileFormat;
	}

	private int compressionQuality;

	public int getCompressionQuality() {
		return compressionQuality;
	}

	public void setCompressionQuality(int compressionQuality) {
		this.compressionQuality = compressionQuality;
	}

	private boolean antialiasing;

	public boolean getAntialiasing() {
		return antialiasing;
	}

	public void setAntialiasing(boolean antialiasing) {
		this.antialiasing = antialiasing;
	}

}
