// Stand-in for the GIS server's SOAP API stubs (layer description): the remote server the IDE plug-in (part 004)
// connects to. No request leaves the machine: the stubs answer from the sample site (gishost.SampleSite).
package com.esri.arcgisws;

public class LayerDescription {
	private final int layerID;

	LayerDescription(int layerID) { this.layerID = layerID; }

	public int getLayerID() { return layerID; }
}
