// Stand-in for the GIS engine's COM interop type ServerObjectConfigurationInfo (engine host over DCOM, not served): the members the server
// manager's beans (part 019) call. No engine runs here; calls on it fail with an AutomationException.
package com.esri.arcgis.server;

import com.esri.arcgis.system.*;
import com.esri.arcgis.carto.*;
import com.esri.arcgis.geometry.*;
import com.esri.arcgis.geodatabase.*;
import com.esri.arcgis.interop.AutomationException;
import java.io.IOException;

public class ServerObjectConfigurationInfo implements IServerObjectConfigurationInfo {
	public ServerObjectConfigurationInfo() {
	}

	public ServerObjectConfigurationInfo(Object o) {
	}

	public static String getClsid() {
		return "ServerObjectConfigurationInfo";
	}

	public String getName() throws IOException {
		throw new AutomationException("no GIS engine here");
	}
	public String getTypeName() throws IOException {
		throw new AutomationException("no GIS engine here");
	}
	public boolean isPooled() throws IOException {
		throw new AutomationException("no GIS engine here");
	}
	public String getDescription() throws IOException {
		throw new AutomationException("no GIS engine here");
	}
	public IEnumBSTR getExtensions() throws IOException {
		throw new AutomationException("no GIS engine here");
	}
}
