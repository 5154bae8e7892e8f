// Stand-in for the GIS engine's COM interop type ServerObjectAdmin (engine host over DCOM, not served): the members the server
// manager's beans (part 019) call. No engine runs here; calls on it fail with an AutomationException.
package com.esri.arcgis.server;

import com.esri.arcgis.interop.AutomationException;
import java.io.IOException;

public class ServerObjectAdmin implements IServerObjectAdmin {
	public ServerObjectAdmin() {
	}

	public ServerObjectAdmin(Object o) {
	}

	public static String getClsid() {
		return "ServerObjectAdmin";
	}

	public IEnumServerObjectExtensionType getExtensionTypes(String a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}
	public IServerObjectConfiguration getConfiguration(String a0, String a1) throws IOException {
		throw new AutomationException("no GIS engine here");
	}
	public void release() throws IOException {
		throw new AutomationException("no GIS engine here");
	}
}
