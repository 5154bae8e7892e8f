// Stand-in for the GIS server's SOAP API enumeration (not served): how an exported image is returned.
package com.esri.arcgisws;

public enum EsriImageReturnType {
	esriImageReturnURL, esriImageReturnMimeData
}
