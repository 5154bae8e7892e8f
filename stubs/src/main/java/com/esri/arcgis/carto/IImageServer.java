// Stand-in for the GIS engine's COM interop type IImageServer (engine host over DCOM, not served): the members the server
// manager's beans (part 019) call. No engine runs here; calls on it fail with an AutomationException.
package com.esri.arcgis.carto;

import java.io.IOException;

public interface IImageServer {
	IImageServiceInfo getServiceInfo() throws IOException;
	IImageResult exportImage(IGeoImageDescription a0, IImageType a1) throws IOException;
}
