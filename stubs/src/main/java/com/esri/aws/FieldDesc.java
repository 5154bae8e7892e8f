// Stand-in for the hosted AWS web services' SOAP stubs (field description; the hosted service is retired): the IDE
// plug-in (part 004) lists its data sources. No request leaves the machine; a sample catalog answers.
package com.esri.aws;

public class FieldDesc {
	private final String name;

	FieldDesc(String name) { this.name = name; }

	public String getName() { return name; }
}
