// Stand-in for the GIS server's SOAP API stub of a map service (a remote GIS server, not rebuilt). It keeps the
// endpoint and login; every call fails with a RemoteException as no GIS server answers here.
// (Part 004's copy answers from its sample site and has a (URL, Service) constructor.)
package com.esri.arcgisws;

import java.rmi.RemoteException;

public class MapServerBindingStub implements MapServerPort {
	private final String endpoint;
	private String username, password;
	private final java.util.Map<String, Object> properties = new java.util.HashMap<String, Object>();

	public MapServerBindingStub(String endpoint) {
		this.endpoint = endpoint;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/** Sets a call property of the stub (e.g. a timeout). */
	public void _setProperty(String name, Object value) {
		properties.put(name, value);
	}

	private RemoteException noServer() {
		return new RemoteException("no GIS server answers at " + endpoint);
	}

	public String getDefaultMapName() throws RemoteException { throw noServer(); }

	public boolean isFixedScaleMap(String mapName) throws RemoteException { throw noServer(); }

	public boolean hasSingleFusedMapCache(String mapName) throws RemoteException { throw noServer(); }

	public TileCacheInfo getTileCacheInfo(String mapName) throws RemoteException { throw noServer(); }

	public TileImageInfo getTileImageInfo(String mapName) throws RemoteException { throw noServer(); }

	public CacheStorageInfo getCacheStorageInfo(String mapName) throws RemoteException { throw noServer(); }
}
