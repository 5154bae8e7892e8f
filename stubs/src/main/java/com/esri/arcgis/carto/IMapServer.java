// Stand-in for the GIS engine's COM server API (map server interface), used by the web catalog (009).
package com.esri.arcgis.carto;

import java.io.IOException;

public interface IMapServer {
	/** Read by the server manager (part 019); no engine answers here. */
	default IMapServerInfo getServerInfo(String mapName) throws IOException {
		throw new com.esri.arcgis.interop.AutomationException("no GIS engine here");
	}

	default IImageResult exportMapImage(IMapDescription description, IImageDescription image) throws IOException {
		throw new com.esri.arcgis.interop.AutomationException("no GIS engine here");
	}

	String getDefaultMapName() throws IOException;
}
