package com.esri.arcgis.manager.applications;

/** The types of GIS service a web application shows. */
public enum GisServiceType {
    mapserver, imageserver, geocodeserver, gpserver
}
