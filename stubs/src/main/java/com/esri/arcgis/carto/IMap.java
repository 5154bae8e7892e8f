// Stand-in for the GIS engine's COM server API (map): a host the IDE plug-in (part 004) connects to.
// It answers from the sample site in gishost.SampleSite.
package com.esri.arcgis.carto;

import java.io.IOException;

import com.esri.arcgis.system.UID;

public interface IMap {
	IEnumLayer getLayers(UID type, boolean recursive) throws IOException;
}
