// Stand-in for the GIS engine's COM interop type PropertySet (engine host over DCOM, not served): the members the server
// manager's beans (part 019) call. No engine runs here; calls on it fail with an AutomationException.
package com.esri.arcgis.system;

import com.esri.arcgis.interop.AutomationException;
import java.io.IOException;

public class PropertySet implements IPropertySet {
	public PropertySet() {
	}

	public PropertySet(Object o) {
	}

	public static String getClsid() {
		return "PropertySet";
	}

	public Object getProperty(String name) throws IOException {
		throw new AutomationException("no GIS engine here");
	}
	public int getCount() throws IOException {
		throw new AutomationException("no GIS engine here");
	}
	public void getAllProperties(Object[] a0, Object[] a1) throws IOException {
		throw new AutomationException("no GIS engine here");
	}
	public void setProperty(String a0, Object a1) throws IOException {
		throw new AutomationException("no GIS engine here");
	}
}
