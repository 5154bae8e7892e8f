// Stand-in for the GIS engine's COM interop type ServerObjectManager (engine host over DCOM, not served): the members the server
// manager's beans (part 019) call. No engine runs here; calls on it fail with an AutomationException.
package com.esri.arcgis.server;

import com.esri.arcgis.system.*;
import com.esri.arcgis.carto.*;
import com.esri.arcgis.geometry.*;
import com.esri.arcgis.geodatabase.*;
import com.esri.arcgis.interop.AutomationException;
import java.io.IOException;

public class ServerObjectManager implements IServerObjectManager {
	public ServerObjectManager() {
	}

	public ServerObjectManager(Object o) {
	}

	public static String getClsid() {
		return "ServerObjectManager";
	}

	public IEnumServerObjectConfigurationInfo getConfigurationInfos() throws IOException {
		throw new AutomationException("no GIS engine here");
	}
	public IServerObjectConfigurationInfo getConfigurationInfo(String name, String type) throws IOException {
		throw new AutomationException("no GIS engine here");
	}
	public IServerContext createServerContext(String name, String type) throws IOException {
		throw new AutomationException("no GIS engine here");
	}
}
