// Stand-in for the GIS server's SOAP API stubs (map description): the remote server the IDE plug-in (part 004)
// connects to. No request leaves the machine: the stubs answer from the sample site (gishost.SampleSite).
package com.esri.arcgisws;

import gishost.SampleSite;

public class MapDescription {
	private final SampleSite.Service service;

	MapDescription(SampleSite.Service service) { this.service = service; }

	public LayerDescription[] getLayerDescriptions() {
		LayerDescription[] list = new LayerDescription[service.layers.size()];
		for (int i = 0; i < list.length; i++)
			list[i] = new LayerDescription(service.layers.get(i).id);
		return list;
	}
}
