// Stand-in for the GIS server's SOAP API enumeration (not served); the server manager (part 019) names no constant.
package com.esri.arcgisws;

public enum EsriGeometryOffsetEnum {
}
