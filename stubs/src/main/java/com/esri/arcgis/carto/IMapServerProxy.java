// Stand-in for the GIS engine's COM server API (proxy that views a server object as a map server), used by the web catalog (009).
package com.esri.arcgis.carto;

import java.io.IOException;

public class IMapServerProxy extends gishost.Proxy implements IMapServer {
	public IMapServerProxy(Object object) throws IOException {
		super(object, IMapServer.class);
	}

	public String getDefaultMapName() throws IOException {
		return ((IMapServer) target).getDefaultMapName();
	}
}
