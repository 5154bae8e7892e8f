// Stand-in for the GIS engine's COM server API (proxy that views a server object as a geocode server), used by the web catalog (009).
package com.esri.arcgis.location;

import java.io.IOException;

public class IGeocodeServerProxy extends gishost.Proxy implements IGeocodeServer {
	public IGeocodeServerProxy(Object object) throws IOException {
		super(object, IGeocodeServer.class);
	}
}
