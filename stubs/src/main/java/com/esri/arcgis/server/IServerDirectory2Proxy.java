// Stand-in for the GIS engine's COM interop type IServerDirectory2Proxy (engine host over DCOM, not served): the members the server
// manager's beans (part 019) call. No engine runs here; calls on it fail with an AutomationException.
package com.esri.arcgis.server;

import com.esri.arcgis.interop.AutomationException;
import java.io.IOException;

public class IServerDirectory2Proxy implements IServerDirectory2 {
	public IServerDirectory2Proxy(Object o) {
	}

	public int getType() throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	public void setType(int a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	public int getCleaningMode() throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	public String getDescription() throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	public int getMaxFileAge() throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	public String getPath() throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	public String getURL() throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	public void setCleaningMode(int a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	public void setDescription(String a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	public void setMaxFileAge(int a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	public void setPath(String a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	public void setURL(String a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}
}
