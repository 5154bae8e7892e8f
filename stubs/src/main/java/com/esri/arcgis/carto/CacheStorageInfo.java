// Stand-in for the GIS engine's COM interop type CacheStorageInfo (engine host over DCOM, not served): the members the server
// manager's beans (part 019) call. No engine runs here; calls on it fail with an AutomationException.
package com.esri.arcgis.carto;

import com.esri.arcgis.interop.AutomationException;
import java.io.IOException;

public class CacheStorageInfo implements ICacheStorageInfo {
	public CacheStorageInfo() {
	}

	public CacheStorageInfo(Object o) {
	}

	public static String getClsid() {
		return "CacheStorageInfo";
	}

	public int getStorageFormat() throws IOException {
		throw new AutomationException("no GIS engine here");
	}
	public void setStorageFormat(int a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}
	public void setPacketSize(int a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}
}
