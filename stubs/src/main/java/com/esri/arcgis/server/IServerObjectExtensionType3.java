// Stand-in for the GIS engine's COM interop type IServerObjectExtensionType3 (engine host over DCOM, not served): the members the server
// manager's beans (part 019) call. No engine runs here; calls on it fail with an AutomationException.
package com.esri.arcgis.server;

import com.esri.arcgis.system.*;
import java.io.IOException;

public interface IServerObjectExtensionType3 extends IServerObjectExtensionType {
	String getCLSID() throws IOException;
	IPropertySet getInfo() throws IOException;
	IPropertySet getProperties() throws IOException;
}
