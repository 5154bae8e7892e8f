// Stand-in for the GIS engine's COM interop type IImageDescriptionProxy (engine host over DCOM, not served): the members the server
// manager's beans (part 019) call. No engine runs here; calls on it fail with an AutomationException.
package com.esri.arcgis.carto;

import com.esri.arcgis.interop.AutomationException;
import java.io.IOException;

public class IImageDescriptionProxy implements IImageDescription {
	public IImageDescriptionProxy(Object o) {
	}

	public void setDisplay(IImageDisplay a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}
	public void setType(IImageType a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}
}
