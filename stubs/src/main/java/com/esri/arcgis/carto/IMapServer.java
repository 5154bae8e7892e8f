// Stand-in for the GIS engine's COM interop type IMapServer (engine host over DCOM, not served): the members the server
// manager's beans (part 019) call. No engine runs here; calls on it fail with an AutomationException.
package com.esri.arcgis.carto;

import java.io.IOException;

public interface IMapServer {
	IMapServerInfo getServerInfo(String a0) throws IOException;
	String getDefaultMapName() throws IOException;
	IImageResult exportMapImage(IMapDescription a0, IImageDescription a1) throws IOException;
}
