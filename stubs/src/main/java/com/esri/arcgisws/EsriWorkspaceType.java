// Stand-in for the GIS server's SOAP API enumeration (not served): kind of workspace behind a geodata service.
package com.esri.arcgisws;

public enum EsriWorkspaceType {
	esriFileSystemWorkspace, esriLocalDatabaseWorkspace, esriRemoteDatabaseWorkspace
}
