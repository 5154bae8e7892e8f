// Stand-in for the hosted AWS web services' SOAP stubs (search result; the hosted service is retired): the IDE
// plug-in (part 004) lists its data sources. No request leaves the machine; a sample catalog answers.
package com.esri.aws;

public class ContentFinderResultSet {
	private final ContentFinderRecord[] records;

	ContentFinderResultSet(ContentFinderRecord[] records) { this.records = records; }

	public ContentFinderRecord[] getRecords() { return records; }
}
