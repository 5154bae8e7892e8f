// Stand-in for the AIMS map server connector (map): a host the IDE plug-in (part 004) connects to.
// Its services are the sample site's map services (gishost.SampleSite), served as image services.
package com.esri.aims.mtier.model.map;

import com.esri.aims.mtier.io.ConnectionProxy;
import com.esri.aims.mtier.model.map.layer.FeatureLayer;
import com.esri.aims.mtier.model.map.layer.query.Recordset;

import gishost.SampleSite;

public class Map {
	private Layers layers = new Layers();
	private String errorMessage;

	/** Loads the layers of the service the connection names. */
	public void initMap(ConnectionProxy connection, long dpi, boolean a, boolean b, boolean c, boolean d) {
		layers = new Layers();
		SampleSite.Service s = SampleSite.find(connection.getService(), "MapServer");
		if (s == null) {
			errorMessage = "Service not found: " + connection.getService();
			return;
		}
		for (SampleSite.LayerInfo l : s.layers)
			layers.add(new FeatureLayer(l));
	}

	public Layers getLayers() { return layers; }

	/** The rows of the layer, with the fields its filter asks for. */
	public Recordset sendGetFeatureRequest(FeatureLayer layer) {
		return layer.query();
	}

	public String getErrorMessage() { return errorMessage; }
}
