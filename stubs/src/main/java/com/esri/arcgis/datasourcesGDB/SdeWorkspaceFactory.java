// Stand-in for the GIS engine's COM interop type SdeWorkspaceFactory (engine host over DCOM, not served): the members the server
// manager's beans (part 019) call. No engine runs here; calls on it fail with an AutomationException.
package com.esri.arcgis.datasourcesGDB;

import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.system.*;
import com.esri.arcgis.geodatabase.*;
import java.io.IOException;

public class SdeWorkspaceFactory {
	public SdeWorkspaceFactory(Object o) {
	}

	public IWorkspace open(IPropertySet a0, int a1) throws IOException {
		throw new AutomationException("no GIS engine here");
	}
}
