// Stand-in for the GIS engine's COM server API (geocode server interface), used by the web catalog (009).
package com.esri.arcgis.location;

public interface IGeocodeServer {
}
