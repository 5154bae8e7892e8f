// Stand-in for the GIS server's SOAP API stubs (query result formats): the remote server the IDE plug-in (part 004)
// connects to. No request leaves the machine: the stubs answer from the sample site (gishost.SampleSite).
package com.esri.arcgisws;

public enum EsriQueryResultFormat {
	esriQueryResultRecordSetAsObject
}
