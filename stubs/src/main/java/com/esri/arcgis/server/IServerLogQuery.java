// Stand-in for the GIS engine's COM interop type IServerLogQuery (engine host over DCOM, not served): the members the server
// manager's beans (part 019) call. No engine runs here; calls on it fail with an AutomationException.
package com.esri.arcgis.server;

import java.io.IOException;

public interface IServerLogQuery {
	void setEndTime(java.util.Date a0) throws IOException;
	void setLevel(int a0) throws IOException;
	void setMachine(String a0) throws IOException;
	void setMaxRecords(int a0) throws IOException;
	void setStartIndex(int a0) throws IOException;
	void setStartTime(java.util.Date a0) throws IOException;
	void setTarget(String a0) throws IOException;
}
