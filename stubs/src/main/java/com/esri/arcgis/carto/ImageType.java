// Stand-in for the GIS engine's COM interop type ImageType (engine host over DCOM, not served): the members the server
// manager's beans (part 019) call. No engine runs here; calls on it fail with an AutomationException.
package com.esri.arcgis.carto;

import com.esri.arcgis.interop.AutomationException;
import java.io.IOException;

public class ImageType implements IImageType {
	public ImageType() {
	}

	public ImageType(Object o) {
	}

	public static String getClsid() {
		return "ImageType";
	}

	public void setFormat(int a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}
	public void setReturnType(int a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}
}
