// Stand-in for the GIS engine's COM interop type FileStream (engine host over DCOM, not served): the members the server
// manager's beans (part 019) call. No engine runs here; calls on it fail with an AutomationException.
package com.esri.arcgis.system;

import com.esri.arcgis.interop.AutomationException;
import java.io.IOException;

public class FileStream {
	public FileStream() {
	}

	public FileStream(Object o) {
	}

	public static String getClsid() {
		return "FileStream";
	}

	public void loadFromFile(String a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}
}
