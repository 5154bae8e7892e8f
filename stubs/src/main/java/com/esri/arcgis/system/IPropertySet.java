// Stand-in for the GIS engine's COM server API (property set): a host the IDE plug-in (part 004) connects to.
// It answers from the sample site in gishost.SampleSite.
// Members the server manager (part 019) calls are added as default methods: they fail, as no engine runs here.
package com.esri.arcgis.system;

import com.esri.arcgis.interop.AutomationException;

import java.io.IOException;

public interface IPropertySet {
	Object getProperty(String name) throws IOException;

	default int getCount() throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	default void getAllProperties(Object[] names, Object[] values) throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	default void setProperty(String name, Object value) throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	default void removeProperty(String a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}
}
