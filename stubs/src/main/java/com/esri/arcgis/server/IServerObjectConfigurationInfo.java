// Stand-in for the GIS engine's COM server API (service configuration): a host the IDE plug-in (part 004) connects to.
// It answers from the sample site in gishost.SampleSite.
// Members the server manager (part 019) calls are added.
package com.esri.arcgis.server;

import com.esri.arcgis.system.*;
import com.esri.arcgis.carto.*;
import com.esri.arcgis.geometry.*;
import com.esri.arcgis.geodatabase.*;
import com.esri.arcgis.interop.AutomationException;
import java.io.IOException;

public interface IServerObjectConfigurationInfo {
	String getName() throws IOException;
	String getTypeName() throws IOException;
	boolean isPooled() throws IOException;
	String getDescription() throws IOException;
	IEnumBSTR getExtensions() throws IOException;
}
