// Stand-in for the GIS server's SOAP API value type (not served): a plain data holder with the members the server
// manager (part 019) reads.
package com.esri.arcgisws;

public class MapDescription {
	private Color transparentColor;

	public Color getTransparentColor() {
		return transparentColor;
	}

	public void setTransparentColor(Color transparentColor) {
		this.transparentColor = transparentColor;
	}

	private SpatialReference spatialReference;

	public SpatialReference getSpatialReference() {
		return spatialReference;
	}

	public void setSpatialReference(SpatialReference spatialReference) {
		this.spatialReference = spatialReference;
	}

	private MapArea mapArea;

	public MapArea getMapArea() {
		return mapArea;
	}

	public void setMapArea(MapArea mapArea) {
		this.mapArea = mapArea;
	}

}
