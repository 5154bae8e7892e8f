// Stand-in for the GIS engine's COM server API (dataset): a host the IDE plug-in (part 004) connects to.
// It answers from the sample site in gishost.SampleSite.
package com.esri.arcgis.geodatabase;

import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.system.*;
import java.io.IOException;

import com.esri.arcgis.system.IName;

public interface IDataset {
	IWorkspace getWorkspace() throws IOException;

	IName getFullName() throws IOException;

	default String getName() throws IOException {
		throw new AutomationException("no GIS engine here");
	}
}
