// Stand-in for the GIS engine's COM server API (service configuration): a host the IDE plug-in (part 004) connects to.
// It answers from the sample site in gishost.SampleSite.
// Members the server manager (part 019) calls are added as default methods: they fail, as no engine runs here.
package com.esri.arcgis.server;

import com.esri.arcgis.system.IEnumBSTR;
import com.esri.arcgis.interop.AutomationException;

import java.io.IOException;

public interface IServerObjectConfigurationInfo {
	String getName() throws IOException;

	String getTypeName() throws IOException;

	boolean isPooled() throws IOException;

	default String getDescription() throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	default IEnumBSTR getExtensions() throws IOException {
		throw new AutomationException("no GIS engine here");
	}
}
