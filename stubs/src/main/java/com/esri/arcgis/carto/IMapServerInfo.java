// Stand-in for the GIS engine's COM server API (map info): a host the IDE plug-in (part 004) connects to.
// It answers from the sample site in gishost.SampleSite.
// Members the server manager (part 019) calls are added.
package com.esri.arcgis.carto;

import com.esri.arcgis.geometry.*;
import java.io.IOException;

public interface IMapServerInfo {
	IMapLayerInfos getMapLayerInfos() throws IOException;
	Object getExtent() throws IOException;
	IMapDescription getDefaultMapDescription() throws IOException;
	IEnvelope getFullExtent() throws IOException;
}
