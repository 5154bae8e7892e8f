// Stand-in for the GIS engine's COM interop type LODInfo (engine host over DCOM, not served): the members the server
// manager's beans (part 019) call. No engine runs here; calls on it fail with an AutomationException.
package com.esri.arcgis.carto;

import com.esri.arcgis.interop.AutomationException;
import java.io.IOException;

public class LODInfo implements ILODInfo {
	public LODInfo() {
	}

	public LODInfo(Object o) {
	}

	public static String getClsid() {
		return "LODInfo";
	}

	public double getScale() throws IOException {
		throw new AutomationException("no GIS engine here");
	}
	public void setScale(double a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}
	public void setLevelID(int a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}
}
