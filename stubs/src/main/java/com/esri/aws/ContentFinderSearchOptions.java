// Stand-in for the hosted AWS web services' SOAP stubs (search options; the hosted service is retired): the IDE
// plug-in (part 004) lists its data sources. No request leaves the machine; a sample catalog answers.
package com.esri.aws;

public class ContentFinderSearchOptions {
	private String contentType, service;

	public void setContentType(String contentType) { this.contentType = contentType; }
	public void setService(String service) { this.service = service; }
	public String getService() { return service; }
}
