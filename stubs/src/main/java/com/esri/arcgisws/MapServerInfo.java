// Stand-in for the GIS server's SOAP API stubs (map info): the remote server the IDE plug-in (part 004)
// connects to. No request leaves the machine: the stubs answer from the sample site (gishost.SampleSite).
// The server manager (part 019) also uses it as a plain data holder.
package com.esri.arcgisws;

import gishost.SampleSite;

public class MapServerInfo {
	private final SampleSite.Service service;

	MapServerInfo(SampleSite.Service service) { this.service = service; }

	/** An info the server manager (part 019) fills itself. */
	public MapServerInfo() { this(null); }

	public MapLayerInfo[] getMapLayerInfos() {
		MapLayerInfo[] infos = new MapLayerInfo[service.layers.size()];
		for (int i = 0; i < infos.length; i++)
			infos[i] = new MapLayerInfo(service.layers.get(i));
		return infos;
	}

	private MapDescription defaultMapDescription;

	public MapDescription getDefaultMapDescription() {
		return defaultMapDescription != null || service == null ? defaultMapDescription : new MapDescription(service);
	}

	public void setDefaultMapDescription(MapDescription defaultMapDescription) {
		this.defaultMapDescription = defaultMapDescription;
	}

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

	private Color backgroundColor;

	public Color getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(Color backgroundColor) {
		this.backgroundColor = backgroundColor;
	}
}
