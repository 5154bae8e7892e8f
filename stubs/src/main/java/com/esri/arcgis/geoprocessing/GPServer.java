// Stand-in for the GIS engine's COM server API (GP server object): a host the IDE plug-in (part 004) connects to.
// It answers from the sample site in gishost.SampleSite.
package com.esri.arcgis.geoprocessing;

import java.io.IOException;

import com.esri.arcgis.system.IStringArray;

/** A geoprocessing service's server object. */
public abstract class GPServer implements com.esri.arcgis.server.IServerObject {
	public abstract IStringArray getTaskNames() throws IOException;
}
