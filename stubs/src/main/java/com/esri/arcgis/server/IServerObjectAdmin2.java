// Stand-in for the GIS engine's COM interop type IServerObjectAdmin2 (engine host over DCOM, not served): the members the server
// manager's beans (part 019) call. No engine runs here; calls on it fail with an AutomationException.
package com.esri.arcgis.server;

import com.esri.arcgis.system.*;
import java.io.IOException;

public interface IServerObjectAdmin2 extends IServerObjectAdmin {
	void createFolder(String a0) throws IOException;
	void deleteFolder(String a0) throws IOException;
	IEnumServerObjectConfiguration getConfigurationsEx(String a0) throws IOException;
	IPropertySet getFolderInfo(String a0) throws IOException;
	IEnumBSTR getFolders(String a0) throws IOException;
	IServerLog getServerLog() throws IOException;
	void setFolderInfo(String a0, IPropertySet a1) throws IOException;
}
