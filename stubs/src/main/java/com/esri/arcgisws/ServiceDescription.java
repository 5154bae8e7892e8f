// Stand-in for the GIS server's SOAP API stubs (service description): the remote server the IDE plug-in (part 004)
// connects to. No request leaves the machine: the stubs answer from the sample site (gishost.SampleSite).
package com.esri.arcgisws;

public class ServiceDescription {
	private String name, type, url;

	public ServiceDescription() {}

	public ServiceDescription(String name, String type, String url) {
		this.name = name;
		this.type = type;
		this.url = url;
	}

	public String getName() { return name; }
	public String getType() { return type; }
	public String getUrl() { return url; }
}
