// Stand-in for the GIS server's SOAP API stubs (field types): the remote server the IDE plug-in (part 004)
// connects to. No request leaves the machine: the stubs answer from the sample site (gishost.SampleSite).
// The server manager (part 019) also names the XML, global id and GUID types.
package com.esri.arcgisws;

public enum EsriFieldType {
	esriFieldTypeSmallInteger, esriFieldTypeInteger, esriFieldTypeSingle, esriFieldTypeDouble, esriFieldTypeString,
	esriFieldTypeDate, esriFieldTypeOID, esriFieldTypeGeometry, esriFieldTypeGUID, esriFieldTypeGlobalID, esriFieldTypeXML
}
