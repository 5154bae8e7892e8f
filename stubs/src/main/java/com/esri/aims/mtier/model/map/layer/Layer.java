// Stand-in for the AIMS map server connector (layer): a host the IDE plug-in (part 004) connects to.
// Its services are the sample site's map services (gishost.SampleSite), served as image services.
package com.esri.aims.mtier.model.map.layer;

public class Layer {
	protected String id, name;

	public String getID() { return id; }
	public String getName() { return name; }
}
