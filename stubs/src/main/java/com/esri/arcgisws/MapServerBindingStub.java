// Stand-in for the GIS server's SOAP API stub of a map service (a remote GIS server, not rebuilt). It keeps the
// endpoint, login and call properties; every call fails, as no GIS server answers here.
// (Part 004's copy answers from its sample site and has a (URL, Service) constructor.)
package com.esri.arcgisws;

import java.rmi.RemoteException;

public class MapServerBindingStub extends PortStub implements MapServerPort {
	public MapServerBindingStub() {
	}

	public MapServerBindingStub(String endpoint) {
		setEndPointAddress(endpoint);
	}

	public String getDefaultMapName() throws RemoteException { throw noServer(); }

	public int getMapCount() throws RemoteException { throw noServer(); }

	public String getMapName(int index) throws RemoteException { throw noServer(); }

	public MapServerInfo getServerInfo(String mapName) throws RemoteException { throw noServer(); }

	public MapImage exportMapImage(MapDescription description, ImageDescription image) throws RemoteException { throw noServer(); }

	public boolean isFixedScaleMap(String mapName) throws RemoteException { throw noServer(); }

	public boolean hasSingleFusedMapCache(String mapName) throws RemoteException { throw noServer(); }

	public TileCacheInfo getTileCacheInfo(String mapName) throws RemoteException { throw noServer(); }

	public TileImageInfo getTileImageInfo(String mapName) throws RemoteException { throw noServer(); }

	public CacheStorageInfo getCacheStorageInfo(String mapName) throws RemoteException { throw noServer(); }
}
