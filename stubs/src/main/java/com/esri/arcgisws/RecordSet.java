// Stand-in for the GIS server's SOAP API stubs (record set): the remote server the IDE plug-in (part 004)
// connects to. No request leaves the machine: the stubs answer from the sample site (gishost.SampleSite).
package com.esri.arcgisws;

public class RecordSet {
	private final Fields fields;
	private final Record[] records;

	RecordSet(Fields fields, Record[] records) {
		this.fields = fields;
		this.records = records;
	}

	public Fields getFields() { return fields; }
	public Record[] getRecords() { return records; }
}
