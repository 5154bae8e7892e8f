// Stand-in for the GIS engine's COM interop type IServerDirectory (engine host over DCOM, not served): the members the server
// manager's beans (part 019) call. No engine runs here; calls on it fail with an AutomationException.
package com.esri.arcgis.server;

import java.io.IOException;

public interface IServerDirectory {
	int getCleaningMode() throws IOException;
	String getDescription() throws IOException;
	int getMaxFileAge() throws IOException;
	String getPath() throws IOException;
	String getURL() throws IOException;
	void setCleaningMode(int a0) throws IOException;
	void setDescription(String a0) throws IOException;
	void setMaxFileAge(int a0) throws IOException;
	void setPath(String a0) throws IOException;
	void setURL(String a0) throws IOException;
}
