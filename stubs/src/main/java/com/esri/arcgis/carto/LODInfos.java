// Stand-in for the GIS engine's COM interop type LODInfos (engine host over DCOM, not served): the members the server
// manager's beans (part 019) call. No engine runs here; calls on it fail with an AutomationException.
package com.esri.arcgis.carto;

import com.esri.arcgis.interop.AutomationException;
import java.io.IOException;

public class LODInfos implements ILODInfos {
	public LODInfos() {
	}

	public LODInfos(Object o) {
	}

	public static String getClsid() {
		return "LODInfos";
	}

	public int getCount() throws IOException {
		throw new AutomationException("no GIS engine here");
	}
	public ILODInfo getElement(int a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}
	public void add(ILODInfo a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}
}
