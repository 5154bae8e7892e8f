// Stand-in for the AIMS map server connector (service catalog): a host the IDE plug-in (part 004) connects to.
// Its services are the sample site's map services (gishost.SampleSite), served as image services.
package com.esri.aims.mtier.model.service;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import gishost.SampleSite;

public class Services {
	private final List<Service> services = new ArrayList<>();

	public void getServices(String host, int port, String username, String password) throws Exception {
		if (host == null || host.trim().isEmpty() || port <= 0)
			throw new Exception("Cannot connect to " + host + ":" + port);
		load();
	}

	public void getServices(URL url, String username, String password) throws Exception {
		if (url == null)
			throw new Exception("No URL");
		load();
	}

	private void load() {
		services.clear();
		for (SampleSite.Service s : SampleSite.services())
			if (s.type.equals("MapServer"))
				services.add(new Service(s.name, "ImageServer", "", "ImageServer"));
	}

	public int getServicesCount() { return services.size(); }
	public Service getService(int index) { return services.get(index); }
}
