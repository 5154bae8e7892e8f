// Stand-in for the GIS engine's COM interop type ImageDisplay (engine host over DCOM, not served): the members the server
// manager's beans (part 019) call. No engine runs here; calls on it fail with an AutomationException.
package com.esri.arcgis.carto;

import com.esri.arcgis.interop.AutomationException;
import java.io.IOException;

public class ImageDisplay implements IImageDisplay {
	public ImageDisplay() {
	}

	public ImageDisplay(Object o) {
	}

	public static String getClsid() {
		return "ImageDisplay";
	}

	public void setDeviceResolution(double a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}
	public void setWidth(int a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}
	public void setHeight(int a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}
}
