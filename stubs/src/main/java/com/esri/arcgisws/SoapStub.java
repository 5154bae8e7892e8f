// Stand-in for the GIS server's SOAP API stubs (shared part): the remote server the IDE plug-in (part 004)
// connects to. No request leaves the machine: the stubs answer from the sample site (gishost.SampleSite).
package com.esri.arcgisws;

import java.net.URL;
import java.rmi.RemoteException;

import gishost.SampleSite;

/** The shared part of the binding stubs: endpoint and credentials. */
abstract class SoapStub {
	protected final URL endpoint;
	protected String username, password;

	SoapStub(URL endpoint) {
		this.endpoint = endpoint;
	}

	public void setUsername(String username) { this.username = username; }
	public void setPassword(String password) { this.password = password; }

	/** The service that an endpoint ".../services/[folder/]Name/Type" names. */
	SampleSite.Service service() throws RemoteException {
		return find(endpoint);
	}

	static SampleSite.Service find(URL endpoint) throws RemoteException {
		String[] parts = endpoint.getPath().split("/");
		SampleSite.Service s = parts.length < 2 ? null : SampleSite.find(parts[parts.length - 2], parts[parts.length - 1]);
		if (s == null)
			throw new RemoteException("No service at " + endpoint);
		return s;
	}
}
