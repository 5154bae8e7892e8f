// Stand-in for the GIS engine's COM interop type IServerObjectConfiguration2 (engine host over DCOM, not served): the members the server
// manager's beans (part 019) call. No engine runs here; calls on it fail with an AutomationException.
package com.esri.arcgis.server;

import com.esri.arcgis.system.*;
import java.io.IOException;

public interface IServerObjectConfiguration2 extends IServerObjectConfiguration {
	void deserialize(String a0) throws IOException;
	IPropertySet getInfo() throws IOException;
	boolean isExtensionEnabled(String a0) throws IOException;
	String serialize() throws IOException;
	void setName(String a0) throws IOException;
	void setTypeName(String a0) throws IOException;
}
