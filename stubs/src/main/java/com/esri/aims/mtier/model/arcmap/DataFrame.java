// Stand-in for the AIMS map server connector (ArcMap data frame): a host the IDE plug-in (part 004) connects to.
// Its services are the sample site's map services (gishost.SampleSite), served as image services.
package com.esri.aims.mtier.model.arcmap;

import com.esri.aims.mtier.model.map.Map;

public class DataFrame {
	private final Map map;

	DataFrame(Map map) { this.map = map; }

	public Map getMap() { return map; }
}
