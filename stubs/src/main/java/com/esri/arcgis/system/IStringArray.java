// Stand-in for the GIS engine's COM server API (string array): a host the IDE plug-in (part 004) and the search clients (002/003) connect to.
// It answers from the sample site in gishost.SampleSite.
package com.esri.arcgis.system;

import java.io.IOException;

public interface IStringArray {
	int getCount() throws IOException;

	String getElement(int index) throws IOException;

	void add(String s) throws IOException;
}
