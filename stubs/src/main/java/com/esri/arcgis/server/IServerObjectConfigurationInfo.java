// Stand-in for the GIS engine's COM server API (service configuration): a host the IDE plug-in (part 004) connects to.
// It answers from the sample site in gishost.SampleSite.
package com.esri.arcgis.server;

import java.io.IOException;

public interface IServerObjectConfigurationInfo {
	String getName() throws IOException;

	String getTypeName() throws IOException;

	boolean isPooled() throws IOException;
}
