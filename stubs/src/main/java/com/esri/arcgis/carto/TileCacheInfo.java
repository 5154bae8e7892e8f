// Stand-in for the GIS engine's COM interop type TileCacheInfo (engine host over DCOM, not served): the members the server
// manager's beans (part 019) call. No engine runs here; calls on it fail with an AutomationException.
package com.esri.arcgis.carto;

import com.esri.arcgis.geometry.*;
import com.esri.arcgis.interop.AutomationException;
import java.io.IOException;

/**
 * Every member here throws an AutomationException, unlike the engine's TileCacheInfo, which stores
 * the origin, tile size, DPI and levels of detail it is given and returns them.
 */
public class TileCacheInfo implements ITileCacheInfo {
	public TileCacheInfo() {
	}

	public TileCacheInfo(Object o) {
	}

	public static String getClsid() {
		return "TileCacheInfo";
	}

	public IPoint getOrigin() throws IOException {
		throw new AutomationException("no GIS engine here");
	}
	public ILODInfos getLODInfos() throws IOException {
		throw new AutomationException("no GIS engine here");
	}
	public int getDPI() throws IOException {
		throw new AutomationException("no GIS engine here");
	}
	public int getTileCols() throws IOException {
		throw new AutomationException("no GIS engine here");
	}
	public int getTileRows() throws IOException {
		throw new AutomationException("no GIS engine here");
	}
	public void setOrigin(IPoint a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}
	public void setTileCols(int a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}
	public void setTileRows(int a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}
	public void setLODInfosByRef(ILODInfos a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}
	public void setSpatialReferenceByRef(ISpatialReference a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}
	public void setDpi(int a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}
	public void computeResolutions() throws IOException {
		throw new AutomationException("no GIS engine here");
	}
	public int getDpi() throws IOException {
		throw new AutomationException("no GIS engine here");
	}
}
