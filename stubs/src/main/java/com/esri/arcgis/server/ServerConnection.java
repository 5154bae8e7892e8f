// Stand-in for the GIS engine's COM server API (connection to a server object manager over DCOM). No server object
// manager runs here: every connect fails with an AutomationException, so the admin beans run up to the host.
// (Part 004's copy answers from its sample site; its connect(String) is kept here with the same signature.)
package com.esri.arcgis.server;

import com.esri.arcgis.interop.AutomationException;

import java.io.IOException;

public class ServerConnection implements IServerConnection {
	private static final String NO_HOST = "no server object manager here: ";

	public void connect(String host) throws IOException {
		throw new AutomationException(NO_HOST + host);
	}

	public void connect(String host, String domain, String user, String password) throws IOException {
		throw new AutomationException(NO_HOST + host);
	}

	public IServerObjectManager getServerObjectManager() throws IOException {
		throw new AutomationException("Not connected");
	}

	public IServerObjectAdmin getServerObjectAdmin() throws IOException {
		throw new AutomationException("Not connected");
	}

	public void release() {
	}
}
