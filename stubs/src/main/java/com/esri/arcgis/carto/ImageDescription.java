// Stand-in for the GIS engine's COM interop type ImageDescription (engine host over DCOM, not served): the members the server
// manager's beans (part 019) call. No engine runs here; calls on it fail with an AutomationException.
package com.esri.arcgis.carto;

import com.esri.arcgis.interop.AutomationException;
import java.io.IOException;

public class ImageDescription implements IImageDescription {
	public ImageDescription() {
	}

	public ImageDescription(Object o) {
	}

	public static String getClsid() {
		return "ImageDescription";
	}

	public void setDisplay(IImageDisplay a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}
	public void setType(IImageType a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}
}
