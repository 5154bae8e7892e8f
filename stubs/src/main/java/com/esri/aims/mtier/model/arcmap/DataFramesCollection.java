// Stand-in for the AIMS map server connector (ArcMap data frames): a host the IDE plug-in (part 004) connects to.
// Its services are the sample site's map services (gishost.SampleSite), served as image services.
package com.esri.aims.mtier.model.arcmap;

import java.util.ArrayList;
import java.util.List;

import com.esri.aims.mtier.io.ConnectionProxy;
import com.esri.aims.mtier.model.map.Map;

public class DataFramesCollection {
	private final List<DataFrame> frames = new ArrayList<>();

	/** An ArcMap-based service has one data frame holding its map. */
	public void buildDataFrames(ConnectionProxy connection, long dpi, boolean a, boolean b, boolean c, boolean d) {
		Map map = new Map();
		map.initMap(connection, dpi, a, b, c, d);
		frames.clear();
		frames.add(new DataFrame(map));
	}

	public int getDataFramesCount() { return frames.size(); }
	public DataFrame getDataFrame(int index) { return frames.get(index); }
}
