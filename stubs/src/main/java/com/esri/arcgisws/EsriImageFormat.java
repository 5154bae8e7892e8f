// Stand-in for the GIS server's SOAP API enumeration (not served): image formats the server manager asks for.
package com.esri.arcgisws;

public enum EsriImageFormat {
	esriImagePNG
}
