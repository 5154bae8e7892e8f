// Stand-in for the GIS engine's COM interop type XMLReader (engine host over DCOM, not served): the members the server
// manager's beans (part 019) call. No engine runs here; calls on it fail with an AutomationException.
package com.esri.arcgis.system;

import com.esri.arcgis.interop.AutomationException;
import java.io.IOException;

public class XMLReader {
	public XMLReader() {
	}

	public XMLReader(Object o) {
	}

	public static String getClsid() {
		return "XMLReader";
	}

	public void readFrom(Object a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}
}
