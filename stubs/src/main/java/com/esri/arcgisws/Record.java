// Stand-in for the GIS server's SOAP API stubs (record): the remote server the IDE plug-in (part 004)
// connects to. No request leaves the machine: the stubs answer from the sample site (gishost.SampleSite).
package com.esri.arcgisws;

public class Record {
	private final Object[] values;

	Record(Object[] values) { this.values = values; }

	public Object[] getValues() { return values; }
}
