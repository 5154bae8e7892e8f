// Stand-in for the GIS engine's COM server API (service catalog object), used by the web catalog (009). gishost.SoapObjects.Catalog implements it.
package com.esri.arcgis.server;

public interface IServiceCatalog {
}
