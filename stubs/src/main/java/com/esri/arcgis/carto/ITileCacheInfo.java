// Stand-in for the GIS engine's COM interop type ITileCacheInfo (engine host over DCOM, not served): the members the server
// manager's beans (part 019) call. No engine runs here; calls on it fail with an AutomationException.
package com.esri.arcgis.carto;

import com.esri.arcgis.geometry.*;
import java.io.IOException;

public interface ITileCacheInfo {
	IPoint getOrigin() throws IOException;
	ILODInfos getLODInfos() throws IOException;
	int getDPI() throws IOException;
	int getTileCols() throws IOException;
	int getTileRows() throws IOException;
	void setOrigin(IPoint a0) throws IOException;
	void setTileCols(int a0) throws IOException;
	void setTileRows(int a0) throws IOException;
	void setLODInfosByRef(ILODInfos a0) throws IOException;
	void setSpatialReferenceByRef(ISpatialReference a0) throws IOException;
	void setDpi(int a0) throws IOException;
	void computeResolutions() throws IOException;
	int getDpi() throws IOException;
}
