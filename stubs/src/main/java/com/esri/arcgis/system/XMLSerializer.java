// Stand-in for the GIS engine's COM interop type XMLSerializer (engine host over DCOM, not served): the members the server
// manager's beans (part 019) call. No engine runs here; calls on it fail with an AutomationException.
package com.esri.arcgis.system;

import com.esri.arcgis.interop.AutomationException;
import java.io.IOException;

public class XMLSerializer {
	public XMLSerializer() {
	}

	public XMLSerializer(Object o) {
	}

	public static String getClsid() {
		return "XMLSerializer";
	}

	public Object readObject(Object a0, Object a1, Object a2) throws IOException {
		throw new AutomationException("no GIS engine here");
	}
}
