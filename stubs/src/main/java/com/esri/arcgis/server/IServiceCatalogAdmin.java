// Stand-in for the GIS engine's COM server API (service catalog admin: descriptions and WSDL), used by the web catalog (009).
package com.esri.arcgis.server;

import java.io.IOException;

public interface IServiceCatalogAdmin {
	IServiceDescription createServiceDescription() throws IOException;

	byte[] getDescriptionDocument(String name, String type, String url) throws IOException;

	byte[] getCatalogDescriptionDocument(String name, String url) throws IOException;
}
