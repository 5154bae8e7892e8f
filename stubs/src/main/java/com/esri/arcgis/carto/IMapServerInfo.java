// Stand-in for the GIS engine's COM server API (map info): a host the IDE plug-in (part 004) connects to.
// It answers from the sample site in gishost.SampleSite.
// Members the server manager (part 019) calls are added as default methods: they fail, as no engine runs here.
package com.esri.arcgis.carto;

import com.esri.arcgis.geometry.IEnvelope;
import com.esri.arcgis.interop.AutomationException;

import java.io.IOException;

public interface IMapServerInfo {
	IMapLayerInfos getMapLayerInfos() throws IOException;

	default Object getExtent() throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	default IMapDescription getDefaultMapDescription() throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	default IEnvelope getFullExtent() throws IOException {
		throw new AutomationException("no GIS engine here");
	}
}
