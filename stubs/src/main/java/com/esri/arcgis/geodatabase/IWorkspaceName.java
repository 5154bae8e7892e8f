// Stand-in for the GIS engine's COM server API (workspace name): a host the IDE plug-in (part 004) connects to.
// It answers from the sample site in gishost.SampleSite.
package com.esri.arcgis.geodatabase;

import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.system.*;
import java.io.IOException;

import com.esri.arcgis.system.IName;
import com.esri.arcgis.system.IPropertySet;

public interface IWorkspaceName extends IName {
	IPropertySet getConnectionProperties() throws IOException;

	String getPathName() throws IOException;

	default int getType() throws IOException {
		throw new AutomationException("no GIS engine here");
	}
}
