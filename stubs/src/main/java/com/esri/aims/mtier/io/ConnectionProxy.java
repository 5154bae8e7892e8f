// Stand-in for the AIMS map server connector (connection): a host the IDE plug-in (part 004) connects to.
// Its services are the sample site's map services (gishost.SampleSite), served as image services.
package com.esri.aims.mtier.io;

import java.net.URL;

public class ConnectionProxy {
	private String host, username, password, service;
	private int port, connectionType;
	private URL url;
	private boolean displayMessages = true;

	public void setHost(String host) { this.host = host; }
	public void setPort(int port) { this.port = port; }
	public void setUrl(URL url) { this.url = url; }
	public void setConnectionType(int connectionType) { this.connectionType = connectionType; }
	public void setUsername(String username) { this.username = username; }
	public void setPassword(String password) { this.password = password; }
	public void setDisplayMessages(boolean displayMessages) { this.displayMessages = displayMessages; }
	public void setService(String service) { this.service = service; }
	public String getService() { return service; }
}
