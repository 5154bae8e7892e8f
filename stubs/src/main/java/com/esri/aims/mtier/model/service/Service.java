// Stand-in for the AIMS map server connector (service entry): a host the IDE plug-in (part 004) connects to.
// Its services are the sample site's map services (gishost.SampleSite), served as image services.
package com.esri.aims.mtier.model.service;

public class Service {
	private final String name, type, version, serviceGroup;

	public Service(String name, String type, String version, String serviceGroup) {
		this.name = name;
		this.type = type;
		this.version = version;
		this.serviceGroup = serviceGroup;
	}

	public String getName() { return name; }
	public String getType() { return type; }
	public String getVersion() { return version; }
	public String getServiceGroup() { return serviceGroup; }
}
