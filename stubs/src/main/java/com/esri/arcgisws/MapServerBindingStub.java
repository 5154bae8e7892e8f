// Stand-in for the GIS server's SOAP API stubs (map service): the remote server the IDE plug-in (part 004)
// connects to. No request leaves the machine: the stubs answer from the sample site (gishost.SampleSite).
package com.esri.arcgisws;

import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import gishost.SampleSite;

public class MapServerBindingStub extends SoapStub {
	public MapServerBindingStub(URL endpoint, javax.xml.rpc.Service service) throws org.apache.axis.AxisFault {
		super(endpoint);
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
}
