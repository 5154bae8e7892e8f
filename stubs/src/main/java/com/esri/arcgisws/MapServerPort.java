// Stand-in for the GIS server's SOAP API (map service port, not served): the calls the server manager (part 019)
// makes on a map service.
package com.esri.arcgisws;

import java.rmi.RemoteException;

public interface MapServerPort {
	String getDefaultMapName() throws RemoteException;

	boolean isFixedScaleMap(String mapName) throws RemoteException;

	boolean hasSingleFusedMapCache(String mapName) throws RemoteException;

	TileCacheInfo getTileCacheInfo(String mapName) throws RemoteException;

	TileImageInfo getTileImageInfo(String mapName) throws RemoteException;

	CacheStorageInfo getCacheStorageInfo(String mapName) throws RemoteException;
}
