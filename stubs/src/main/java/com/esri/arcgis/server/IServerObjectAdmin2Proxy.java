// Stand-in for the GIS engine's COM interop type IServerObjectAdmin2Proxy (engine host over DCOM, not served): the members the server
// manager's beans (part 019) call. No engine runs here; calls on it fail with an AutomationException.
package com.esri.arcgis.server;

import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.system.*;
import java.io.IOException;

public class IServerObjectAdmin2Proxy implements IServerObjectAdmin2 {
	public IServerObjectAdmin2Proxy(Object o) {
	}

	public void createFolder(String a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	public void deleteFolder(String a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	public IEnumServerObjectConfiguration getConfigurationsEx(String a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	public IPropertySet getFolderInfo(String a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	public IEnumBSTR getFolders(String a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	public IServerLog getServerLog() throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	public void setFolderInfo(String a0, IPropertySet a1) throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	public IEnumServerObjectExtensionType getExtensionTypes(String a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	public IServerObjectConfiguration getConfiguration(String a0, String a1) throws IOException {
		throw new AutomationException("no GIS engine here");
	}
}
