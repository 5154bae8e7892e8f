// Stand-in for the GIS engine's COM server API (map): a host the IDE plug-in (part 004) connects to.
// It answers from the sample site in gishost.SampleSite.
// Members the server manager (part 019) calls are added.
package com.esri.arcgis.carto;

import com.esri.arcgis.system.*;
import com.esri.arcgis.geometry.*;
import java.io.IOException;

public interface IMap {
	IEnumLayer getLayers(UID type, boolean recursive) throws IOException;
	ISpatialReference getSpatialReference() throws IOException;
}
