// Stand-in for the GIS engine's COM server API (service description), used by the web catalog (009).
package com.esri.arcgis.server;

import java.io.IOException;

public interface IServiceDescription {
	void setName(String name) throws IOException;

	void setType(String type) throws IOException;

	void setURL(String url) throws IOException;

	String getName() throws IOException;

	String getType() throws IOException;

	String getURL() throws IOException;
}
