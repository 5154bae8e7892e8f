// Stand-in for the GIS server's SOAP API stubs (query result): the remote server the IDE plug-in (part 004)
// connects to. No request leaves the machine: the stubs answer from the sample site (gishost.SampleSite).
package com.esri.arcgisws;

public class QueryResult {
	private final Object object;

	QueryResult(Object object) { this.object = object; }

	public Object getObject() { return object; }
}
