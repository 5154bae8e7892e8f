// Stand-in for the GIS engine's COM server API (map server object): a host the IDE plug-in (part 004) connects to.
// It answers from the sample site in gishost.SampleSite.
// The server manager (part 019) reads its tile cache; those calls fail, as no engine runs here.
package com.esri.arcgis.carto;

import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.server.IServerObject;

import com.esri.arcgis.server.*;
import java.io.IOException;

/** A map service's server object. */
public class MapServer implements IServerObject, IMapServer, ITiledMapServer, IMapServerObjects {
	public MapServer() {
	}

	/** The server manager's (part 019) view of a map server object made in a server context. */
	public MapServer(Object o) {
	}

	public String getDefaultMapName() throws IOException {
		throw noEngine();
	}

	public IMapServerInfo getServerInfo(String mapName) throws IOException {
		throw noEngine();
	}

	public ILayer getLayer(String mapName, int layerId) throws IOException {
		throw noEngine();
	}

	public IMap getMap(String mapName) throws IOException {
		throw noEngine();
	}

	private static AutomationException noEngine() {
		return new AutomationException("no GIS engine here");
	}

	public IImageResult exportMapImage(IMapDescription description, IImageDescription image) throws IOException {
		throw noEngine();
	}

	public boolean isFixedScaleMap(String mapName) throws IOException {
		throw noEngine();
	}

	public boolean hasLayerCache(String mapName, int layerId) throws IOException {
		throw noEngine();
	}

	public boolean hasSingleFusedMapCache(String mapName) throws IOException {
		throw noEngine();
	}

	public ITileCacheInfo getTileCacheInfo(String mapName) throws IOException {
		throw noEngine();
	}

	public ITileImageInfo getTileImageInfo(String mapName) throws IOException {
		throw noEngine();
	}

	public ICacheStorageInfo getCacheStorageInfo(String mapName) throws IOException {
		throw noEngine();
	}

	public void connect(String a0) throws IOException {
		throw noEngine();
	}

	public int getMapCount() throws IOException {
		throw noEngine();
	}

	public String getMapName(int a0) throws IOException {
		throw noEngine();
	}
}
