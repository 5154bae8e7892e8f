// Stand-in for the GIS engine's COM server API (map server interface), used by the web catalog (009).
package com.esri.arcgis.carto;

import java.io.IOException;

public interface IMapServer {
	String getDefaultMapName() throws IOException;
}
