// Stand-in for the GIS server's SOAP API value type (not served): a plain data holder with the members the server
// manager (part 019) reads.
package com.esri.arcgisws;

public class TileCacheInfo {
	private int DPI;

	public int getDPI() {
		return DPI;
	}

	public void setDPI(int DPI) {
		this.DPI = DPI;
	}

	private Point tileOrigin;

	public Point getTileOrigin() {
		return tileOrigin;
	}

	public void setTileOrigin(Point tileOrigin) {
		this.tileOrigin = tileOrigin;
	}

	private int tileCols;

	public int getTileCols() {
		return tileCols;
	}

	public void setTileCols(int tileCols) {
		this.tileCols = tileCols;
	}

	private int tileRows;

	public int getTileRows() {
		return tileRows;
	}

	public void setTileRows(int tileRows) {
		this.tileRows = tileRows;
	}

	private LODInfo[] LODInfos;

	public LODInfo[] getLODInfos() {
		return LODInfos;
	}

	public void setLODInfos(LODInfo[] LODInfos) {
		this.LODInfos = LODInfos;
	}

}
