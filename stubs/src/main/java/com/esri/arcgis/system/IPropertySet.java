// Stand-in for the GIS engine's COM server API (property set): a host the IDE plug-in (part 004) connects to.
// It answers from the sample site in gishost.SampleSite.
// Members the server manager (part 019) calls are added.
package com.esri.arcgis.system;

import java.io.IOException;

public interface IPropertySet {
	Object getProperty(String name) throws IOException;
	int getCount() throws IOException;
	void getAllProperties(Object[] a0, Object[] a1) throws IOException;
	void setProperty(String a0, Object a1) throws IOException;
}
