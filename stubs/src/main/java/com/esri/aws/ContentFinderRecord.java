// Stand-in for the hosted AWS web services' SOAP stubs (search record; the hosted service is retired): the IDE
// plug-in (part 004) lists its data sources. No request leaves the machine; a sample catalog answers.
package com.esri.aws;

public class ContentFinderRecord {
	private final Id id;

	ContentFinderRecord(Id id) { this.id = id; }

	public Id getId() { return id; }

	public static class Id {
		private final String name, service;

		Id(String name, String service) {
			this.name = name;
			this.service = service;
		}

		public String getName() { return name; }
		public String getService() { return service; }
	}
}
