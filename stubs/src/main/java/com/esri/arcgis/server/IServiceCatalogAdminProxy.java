// Stand-in for the GIS engine's COM server API (proxy that views a server object as a catalog admin), used by the web catalog (009).
package com.esri.arcgis.server;

import java.io.IOException;

public class IServiceCatalogAdminProxy extends gishost.Proxy implements IServiceCatalogAdmin {
	public IServiceCatalogAdminProxy(Object object) throws IOException {
		super(object, IServiceCatalogAdmin.class);
	}

	public IServiceDescription createServiceDescription() throws IOException {
		return ((IServiceCatalogAdmin) target).createServiceDescription();
	}

	public byte[] getDescriptionDocument(String name, String type, String url) throws IOException {
		return ((IServiceCatalogAdmin) target).getDescriptionDocument(name, type, url);
	}

	public byte[] getCatalogDescriptionDocument(String name, String url) throws IOException {
		return ((IServiceCatalogAdmin) target).getCatalogDescriptionDocument(name, url);
	}
}
