// Stand-in for the GIS engine's COM interop type FileNames (engine host over DCOM, not served): the members the server
// manager's beans (part 019) call. No engine runs here; calls on it fail with an AutomationException.
package com.esri.arcgis.system;

import com.esri.arcgis.interop.AutomationException;
import java.io.IOException;

public class FileNames implements IFileNames {
	public FileNames(Object o) {
	}

	public void loadFromPath(String a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	public IFileNames getSubset(String a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	public boolean isDirectory() throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	public String next() throws IOException {
		throw new AutomationException("no GIS engine here");
	}
}
