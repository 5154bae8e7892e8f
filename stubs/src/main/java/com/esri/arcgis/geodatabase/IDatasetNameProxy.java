// Stand-in for the GIS engine's COM interop type IDatasetNameProxy (engine host over DCOM, not served): the members the server
// manager's beans (part 019) call. No engine runs here; calls on it fail with an AutomationException.
package com.esri.arcgis.geodatabase;

import com.esri.arcgis.interop.AutomationException;
import java.io.IOException;

public class IDatasetNameProxy implements IDatasetName {
	public IDatasetNameProxy(Object o) {
	}

	public IWorkspaceName getWorkspaceName() throws IOException {
		throw new AutomationException("no GIS engine here");
	}
}
