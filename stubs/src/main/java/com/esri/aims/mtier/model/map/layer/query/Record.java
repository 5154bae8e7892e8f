// Stand-in for the AIMS map server connector (record): a host the IDE plug-in (part 004) connects to.
// Its services are the sample site's map services (gishost.SampleSite), served as image services.
package com.esri.aims.mtier.model.map.layer.query;

public class Record {
	private final String[] values;

	Record(String[] values) { this.values = values; }

	public int getCount() { return values.length; }
	public String getFieldValue(int index) { return values[index]; }
}
