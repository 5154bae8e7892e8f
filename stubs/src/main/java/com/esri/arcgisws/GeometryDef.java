// Stand-in for the GIS server's SOAP API stubs (geometry definition): the remote server the IDE plug-in (part 004)
// connects to. No request leaves the machine: the stubs answer from the sample site (gishost.SampleSite).
package com.esri.arcgisws;

public class GeometryDef {
	private final EsriGeometryType type;

	GeometryDef(EsriGeometryType type) { this.type = type; }

	public EsriGeometryType getGeometryType() { return type; }
}
