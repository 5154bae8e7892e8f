// Stand-in for the GIS server's SOAP API stubs (map description): the remote server the IDE plug-in (part 004)
// connects to. No request leaves the machine: the stubs answer from the sample site (gishost.SampleSite).
// The server manager (part 019) also uses it as a plain data holder.
package com.esri.arcgisws;

import gishost.SampleSite;

public class MapDescription {
	private final SampleSite.Service service;

	MapDescription(SampleSite.Service service) { this.service = service; }

	/** A description the server manager (part 019) fills itself. */
	public MapDescription() { this(null); }

	public LayerDescription[] getLayerDescriptions() {
		LayerDescription[] list = new LayerDescription[service.layers.size()];
		for (int i = 0; i < list.length; i++)
			list[i] = new LayerDescription(service.layers.get(i).id);
		return list;
	}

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
