// Stand-in for the GIS engine's COM server API (map server object): a host the IDE plug-in (part 004) connects to.
// It answers from the sample site in gishost.SampleSite.
// The server manager (part 019) reads it through its COM interfaces (IMapServer, ITiledMapServer, IMapServerObjects).
package com.esri.arcgis.carto;

import java.io.IOException;

/** A map service's server object. */
public abstract class MapServer implements IMapServer, ITiledMapServer, IMapServerObjects {
	public abstract String getDefaultMapName() throws IOException;

	public abstract IMapServerInfo getServerInfo(String mapName) throws IOException;

	public abstract ILayer getLayer(String mapName, int layerId) throws IOException;

	public abstract IMap getMap(String mapName) throws IOException;
}
