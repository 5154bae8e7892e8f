// Stand-in for the AIMS map server connector (layer list): a host the IDE plug-in (part 004) connects to.
// Its services are the sample site's map services (gishost.SampleSite), served as image services.
package com.esri.aims.mtier.model.map;

import java.util.ArrayList;
import java.util.List;

import com.esri.aims.mtier.model.map.layer.Layer;

public class Layers {
	private final List<Layer> list = new ArrayList<>();

	void add(Layer layer) { list.add(layer); }
	public int getCount() { return list.size(); }
	public Layer item(int index) { return list.get(index); }
}
