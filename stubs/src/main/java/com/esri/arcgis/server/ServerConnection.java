// Stand-in for the GIS engine's COM server API (connection to a server object manager): a host the IDE plug-in (part 004) connects to.
// It answers from the sample site in gishost.SampleSite.
package com.esri.arcgis.server;

import java.io.IOException;
import java.net.UnknownHostException;

public class ServerConnection implements IServerConnection {
	private String host;

	/** Any named host answers with the sample site; an empty host name is not found. */
	public void connect(String host) throws IOException {
		if (host == null || host.trim().length() == 0)
			throw new UnknownHostException("No host name given");
		this.host = host;
	}

	public IServerObjectManager getServerObjectManager() throws IOException {
		if (host == null)
			throw new IOException("Not connected");
		return new gishost.ComServer.ObjectManager();
	}

	/** The server manager's (part 019) login to a server object manager over DCOM: none runs here. */
	public void connect(String host, String domain, String user, String password) throws IOException {
		throw new com.esri.arcgis.interop.AutomationException("no server object manager here: " + host);
	}

	public IServerObjectAdmin getServerObjectAdmin() throws IOException {
		throw new com.esri.arcgis.interop.AutomationException("Not connected");
	}

	public void release() {
		host = null;
	}
}
