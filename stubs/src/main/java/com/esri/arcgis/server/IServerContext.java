// Stand-in for the GIS engine's COM server API (server context): a host the IDE plug-in (part 004), the search
// clients (002/003) and the web catalog (009) connect to. It answers from the sample site in gishost.SampleSite.
package com.esri.arcgis.server;

import java.io.IOException;

public interface IServerContext {
	Object getServerObject() throws IOException;

	Object createObject(String clsid) throws IOException;

	Object createObject(Class type) throws IOException;

	void releaseContext() throws IOException;
}
