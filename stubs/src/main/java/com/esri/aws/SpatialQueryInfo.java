// Stand-in for the hosted AWS web services' SOAP stubs (spatial query info; the hosted service is retired): the IDE
// plug-in (part 004) lists its data sources. No request leaves the machine; a sample catalog answers.
package com.esri.aws;

public class SpatialQueryInfo {
	private final FieldDesc[] fields;

	SpatialQueryInfo(FieldDesc[] fields) { this.fields = fields; }

	public FieldDesc[] getAvailableFields() { return fields; }
}
