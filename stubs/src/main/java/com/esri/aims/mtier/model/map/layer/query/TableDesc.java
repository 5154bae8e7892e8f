// Stand-in for the AIMS map server connector (table description): a host the IDE plug-in (part 004) connects to.
// Its services are the sample site's map services (gishost.SampleSite), served as image services.
package com.esri.aims.mtier.model.map.layer.query;

import java.util.List;

public class TableDesc {
	private final List<String> names;
	private final List<Integer> types;

	public TableDesc(List<String> names, List<Integer> types) {
		this.names = names;
		this.types = types;
	}

	public int getCount() { return names.size(); }
	public String getFieldName(int index) { return names.get(index); }
	public long getFieldType(int index) { return types.get(index); }
}
