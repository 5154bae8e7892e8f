// Stand-in for the GIS engine's COM server API (connection): a host the IDE plug-in (part 004) connects to.
// It answers from the sample site in gishost.SampleSite.
package com.esri.arcgis.server;

import java.io.IOException;

public interface IServerConnection {
	void connect(String host) throws IOException;

	IServerObjectManager getServerObjectManager() throws IOException;
}
