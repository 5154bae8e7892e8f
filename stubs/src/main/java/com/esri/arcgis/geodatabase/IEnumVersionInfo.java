// Stand-in for the GIS engine's COM server API (version enumeration): a host the IDE plug-in (part 004) connects to.
// It answers from the sample site in gishost.SampleSite.
package com.esri.arcgis.geodatabase;

import java.io.IOException;

public interface IEnumVersionInfo {
	void reset() throws IOException;

	IVersionInfo next() throws IOException;
}
