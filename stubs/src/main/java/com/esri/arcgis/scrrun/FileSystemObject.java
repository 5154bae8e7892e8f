// Stand-in for the GIS engine's COM interop type FileSystemObject (engine host over DCOM, not served): the members the server
// manager's beans (part 019) call. No engine runs here; calls on it fail with an AutomationException.
package com.esri.arcgis.scrrun;

import com.esri.arcgis.interop.AutomationException;
import java.io.IOException;

public class FileSystemObject {
	public FileSystemObject(Object o) {
	}

	public IDrives getDrives() throws IOException {
		throw new AutomationException("no GIS engine here");
	}
}
