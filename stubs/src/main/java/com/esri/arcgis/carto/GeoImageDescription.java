// Stand-in for the GIS engine's COM interop type GeoImageDescription (engine host over DCOM, not served): the members the server
// manager's beans (part 019) call. No engine runs here; calls on it fail with an AutomationException.
package com.esri.arcgis.carto;

import com.esri.arcgis.geometry.*;
import com.esri.arcgis.interop.AutomationException;
import java.io.IOException;

public class GeoImageDescription implements IGeoImageDescription {
	public GeoImageDescription() {
	}

	public GeoImageDescription(Object o) {
	}

	public static String getClsid() {
		return "GeoImageDescription";
	}

	public void setHeight(int a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}
	public void setWidth(int a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}
	public void setExtentByRef(IEnvelope a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}
}
