// Stand-in for the GIS server's SOAP API stubs (map info): the remote server the IDE plug-in (part 004)
// connects to. No request leaves the machine: the stubs answer from the sample site (gishost.SampleSite).
package com.esri.arcgisws;

import gishost.SampleSite;

public class MapServerInfo {
	private final SampleSite.Service service;

	MapServerInfo(SampleSite.Service service) { this.service = service; }

	public MapLayerInfo[] getMapLayerInfos() {
		MapLayerInfo[] infos = new MapLayerInfo[service.layers.size()];
		for (int i = 0; i < infos.length; i++)
			infos[i] = new MapLayerInfo(service.layers.get(i));
		return infos;
	}

	public MapDescription getDefaultMapDescription() { return new MapDescription(service); }
}
