// Stand-in for the GIS engine's COM server API (proxy that views a server object as a service catalog), used by the web catalog (009).
package com.esri.arcgis.server;

import java.io.IOException;

public class IServiceCatalogProxy extends gishost.Proxy implements IServiceCatalog {
	public IServiceCatalogProxy(Object object) throws IOException {
		super(object, IServiceCatalog.class);
	}
}
