// Stand-in for the GIS server's SOAP API stubs (layer info): the remote server the IDE plug-in (part 004)
// connects to. No request leaves the machine: the stubs answer from the sample site (gishost.SampleSite).
package com.esri.arcgisws;

import gishost.SampleSite;

public class MapLayerInfo {
	private final SampleSite.LayerInfo layer;

	MapLayerInfo(SampleSite.LayerInfo layer) { this.layer = layer; }

	public int getLayerID() { return layer.id; }
	public String getName() { return layer.name; }
	public int getParentLayerID() { return -1; }
	public int[] getSubLayerIDs() { return null; }
	public boolean isIsFeatureLayer() { return layer.geometry != 0; }
	public boolean isIsComposite() { return false; }
	public Fields getFields() { return new Fields(layer.allFields(), layer.geometry); }
}
