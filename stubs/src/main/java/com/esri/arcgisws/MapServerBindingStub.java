// Stand-in for the GIS server's SOAP API stubs (map service): the remote server the IDE plug-in (part 004)
// connects to. No request leaves the machine: the stubs answer from the sample site (gishost.SampleSite).
// Made from an endpoint text alone (the server manager, part 019), it keeps the endpoint, login and call properties
// and every call fails, as no GIS server answers there.
package com.esri.arcgisws;

import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import gishost.SampleSite;

public class MapServerBindingStub extends PortStub implements MapServerPort {
	private URL endpoint;

	public MapServerBindingStub() {
	}

	public MapServerBindingStub(String endpoint) {
		setEndPointAddress(endpoint);
	}

	public MapServerBindingStub(URL endpoint, javax.xml.rpc.Service service) throws org.apache.axis.AxisFault {
		this.endpoint = endpoint;
		setEndPointAddress(String.valueOf(endpoint));
	}

	private SampleSite.Service service() throws RemoteException {
		if (endpoint == null)
			throw noServer();
		return SoapStub.find(endpoint);
	}

	public String getDefaultMapName() throws RemoteException {
		service();
		return "Layers";
	}

	public MapServerInfo getServerInfo(String mapName) throws RemoteException {
		return new MapServerInfo(service());
	}

	public QueryResult queryFeatureData2(String mapName, LayerDescription layer, QueryFilter filter, QueryResultOptions options) throws RemoteException {
		return new QueryResult(queryFeatureData(mapName, layer.getLayerID(), filter));
	}

	/** The rows of the layer with the fields the filter names. */
	public RecordSet queryFeatureData(String mapName, int layerId, QueryFilter filter) throws RemoteException {
		SampleSite.LayerInfo layer = service().layers.get(layerId);
		List<SampleSite.Field> fields = new ArrayList<>();
		List<Integer> index = new ArrayList<>();
		for (String name : filter.getSubFields().split(","))
			for (int j = 0; j < layer.fields.size(); j++)
				if (layer.fields.get(j).name.equalsIgnoreCase(name.trim())) {
					fields.add(layer.fields.get(j));
					index.add(j);
				}
		Record[] records = new Record[layer.rows.size()];
		for (int i = 0; i < records.length; i++) {
			Object[] values = new Object[index.size()];
			for (int j = 0; j < values.length; j++)
				values[j] = layer.rows.get(i)[index.get(j)];
			records[i] = new Record(values);
		}
		return new RecordSet(new Fields(fields, layer.geometry), records);
	}

	public int getMapCount() throws RemoteException { throw noServer(); }
	public String getMapName(int index) throws RemoteException { throw noServer(); }
	public MapImage exportMapImage(MapDescription description, ImageDescription image) throws RemoteException { throw noServer(); }
	public boolean isFixedScaleMap(String mapName) throws RemoteException { throw noServer(); }
	public boolean hasSingleFusedMapCache(String mapName) throws RemoteException { throw noServer(); }
	public TileCacheInfo getTileCacheInfo(String mapName) throws RemoteException { throw noServer(); }
	public TileImageInfo getTileImageInfo(String mapName) throws RemoteException { throw noServer(); }
	public CacheStorageInfo getCacheStorageInfo(String mapName) throws RemoteException { throw noServer(); }
}
