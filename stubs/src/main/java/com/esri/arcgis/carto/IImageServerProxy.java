// Stand-in for the GIS engine's COM interop type IImageServerProxy (engine host over DCOM, not served): the members the server
// manager's beans (part 019) call. No engine runs here; calls on it fail with an AutomationException.
package com.esri.arcgis.carto;

import com.esri.arcgis.interop.AutomationException;
import java.io.IOException;

public class IImageServerProxy implements IImageServer {
	public IImageServerProxy(Object o) {
	}

	public IImageServiceInfo getServiceInfo() throws IOException {
		throw new AutomationException("no GIS engine here");
	}
	public IImageResult exportImage(IGeoImageDescription a0, IImageType a1) throws IOException {
		throw new AutomationException("no GIS engine here");
	}
}
