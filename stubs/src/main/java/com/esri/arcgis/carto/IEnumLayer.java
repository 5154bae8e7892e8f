// Stand-in for the GIS engine's COM server API (layer enumeration): a host the IDE plug-in (part 004) connects to.
// It answers from the sample site in gishost.SampleSite.
package com.esri.arcgis.carto;

import java.io.IOException;

public interface IEnumLayer {
	ILayer next() throws IOException;
}
