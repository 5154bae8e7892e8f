// Stand-in for the GIS engine's COM server API (credential setup): a host the IDE plug-in (part 004) connects to.
// It answers from the sample site in gishost.SampleSite.
package com.esri.arcgis.system;

public class ServerInitializer {
	private static String domain, user;

	/** Keeps the identity later connections are made under. */
	public void initializeServer(String domain, String user, String password) {
		ServerInitializer.domain = domain;
		ServerInitializer.user = user;
	}
}
