// Stand-in for the GIS engine's COM interop type TileImageInfo (engine host over DCOM, not served): the members the server
// manager's beans (part 019) call. No engine runs here; calls on it fail with an AutomationException.
package com.esri.arcgis.carto;

import com.esri.arcgis.interop.AutomationException;
import java.io.IOException;

public class TileImageInfo implements ITileImageInfo2 {
	public TileImageInfo() {
	}

	public TileImageInfo(Object o) {
	}

	public static String getClsid() {
		return "TileImageInfo";
	}

	public String getFormat() throws IOException {
		throw new AutomationException("no GIS engine here");
	}
	public void setFormat(String a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}
	public int getCompressionQuality() throws IOException {
		throw new AutomationException("no GIS engine here");
	}
	public void setCompressionQuality(int a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}
	public boolean isAntialiasing() throws IOException {
		throw new AutomationException("no GIS engine here");
	}
	public void setAntialiasing(boolean a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}
}
