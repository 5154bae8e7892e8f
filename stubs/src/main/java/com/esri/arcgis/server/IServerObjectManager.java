// Stand-in for the GIS engine's COM server API (server object manager): a host the IDE plug-in (part 004) connects to.
// It answers from the sample site in gishost.SampleSite.
package com.esri.arcgis.server;

import java.io.IOException;

public interface IServerObjectManager {
	IEnumServerObjectConfigurationInfo getConfigurationInfos() throws IOException;

	IServerObjectConfigurationInfo getConfigurationInfo(String name, String type) throws IOException;

	IServerContext createServerContext(String name, String type) throws IOException;
}
