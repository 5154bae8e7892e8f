// Stand-in for the GIS engine's COM interop type GeoDataServer (engine host over DCOM, not served): the members the server
// manager's beans (part 019) call. No engine runs here; calls on it fail with an AutomationException.
package com.esri.arcgis.geodatabasedistributed;

import com.esri.arcgis.server.*;
import com.esri.arcgis.system.*;
import com.esri.arcgis.carto.*;
import com.esri.arcgis.geometry.*;
import com.esri.arcgis.geodatabase.*;
import com.esri.arcgis.interop.AutomationException;
import java.io.IOException;

public class GeoDataServer {
	public GeoDataServer() {
	}

	public GeoDataServer(Object o) {
	}

	public static String getClsid() {
		return "GeoDataServer";
	}

	public int getWrappedWorkspaceType() throws IOException {
		throw new AutomationException("no GIS engine here");
	}
	public String getDefaultWorkingVersion() throws IOException {
		throw new AutomationException("no GIS engine here");
	}
}
