// Stand-in for the GIS engine's COM server API (server context): a host the IDE plug-in (part 004) connects to.
// It answers from the sample site in gishost.SampleSite.
// The server manager (part 019) reads getServerObject() as an IServerObject, as the engine API returns it.
package com.esri.arcgis.server;

import java.io.IOException;

public interface IServerContext {
	IServerObject getServerObject() throws IOException;

	Object createObject(String clsid) throws IOException;

	void releaseContext() throws IOException;
}
