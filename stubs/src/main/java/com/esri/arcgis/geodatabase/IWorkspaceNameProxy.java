// Stand-in for the GIS engine's COM interop type IWorkspaceNameProxy (engine host over DCOM, not served): the members the server
// manager's beans (part 019) call. No engine runs here; calls on it fail with an AutomationException.
package com.esri.arcgis.geodatabase;

import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.system.*;
import java.io.IOException;

public class IWorkspaceNameProxy implements IWorkspaceName {
	public IWorkspaceNameProxy(Object o) {
	}

	public IPropertySet getConnectionProperties() throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	public String getPathName() throws IOException {
		throw new AutomationException("no GIS engine here");
	}
}
