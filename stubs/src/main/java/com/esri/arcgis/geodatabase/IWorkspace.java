// Stand-in for the GIS engine's COM server API (workspace): a host the IDE plug-in (part 004) connects to.
// It answers from the sample site in gishost.SampleSite.
package com.esri.arcgis.geodatabase;

import com.esri.arcgis.interop.AutomationException;
import java.io.IOException;

public interface IWorkspace {
	int getType() throws IOException;

	default IEnumDataset getDatasets(int a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}
}
