// Stand-in for the GIS engine's COM server API (configurations): a host the IDE plug-in (part 004) connects to.
// It answers from the sample site in gishost.SampleSite.
package com.esri.arcgis.server;

import java.io.IOException;

public interface IEnumServerObjectConfigurationInfo {
	void reset() throws IOException;

	IServerObjectConfigurationInfo next() throws IOException;
}
