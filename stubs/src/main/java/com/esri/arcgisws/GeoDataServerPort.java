// Stand-in for the GIS server's SOAP client of a geodata service (remote GIS server, not rebuilt): the calls the
// server manager (part 019) makes; each fails (unchecked), as no GIS server answers here.
package com.esri.arcgisws;

public class GeoDataServerPort extends PortStub {
	public GPVersionInfo[] getVersions() {
		throw noServer();
	}

	public GPReplica[] getReplicas() {
		throw noServer();
	}
}
