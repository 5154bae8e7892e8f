// Stand-in for the GIS server's SOAP API value type (not served): a plain data holder with the members the server
// manager (part 019) reads.
package com.esri.arcgisws;

public class MapServerInfo {
	private Geometry extent;

	public Geometry getExtent() {
		return extent;
	}

	public void setExtent(Geometry extent) {
		this.extent = extent;
	}

	private SpatialReference spatialReference;

	public SpatialReference getSpatialReference() {
		return spatialReference;
	}

	public void setSpatialReference(SpatialReference spatialReference) {
		this.spatialReference = spatialReference;
	}

	private MapDescription defaultMapDescription;

	public MapDescription getDefaultMapDescription() {
		return defaultMapDescription;
	}

	public void setDefaultMapDescription(MapDescription defaultMapDescription) {
		this.defaultMapDescription = defaultMapDescription;
	}

	private Color backgroundColor;

	public Color getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(Color backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

}
