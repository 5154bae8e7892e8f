// Stand-in for the GIS engine's COM server API (map): a host the IDE plug-in (part 004) connects to.
// It answers from the sample site in gishost.SampleSite.
// Members the server manager (part 019) calls are added as default methods: they fail, as no engine runs here.
package com.esri.arcgis.carto;

import com.esri.arcgis.geometry.ISpatialReference;
import com.esri.arcgis.interop.AutomationException;

import java.io.IOException;

import com.esri.arcgis.system.UID;

public interface IMap {
	IEnumLayer getLayers(UID type, boolean recursive) throws IOException;

	/** The server manager (part 019) passes the id by its interface. */
	default IEnumLayer getLayers(com.esri.arcgis.system.IUID type, boolean recursive) throws IOException {
		if (type instanceof UID)
			return getLayers((UID) type, recursive);
		throw new AutomationException("no GIS engine here");
	}

	default ISpatialReference getSpatialReference() throws IOException {
		throw new AutomationException("no GIS engine here");
	}
}
