// Stand-in for the platform object-store client's log levels (com.esri.arcgis.objectstore.logging).
package com.esri.arcgis.objectstore.logging;

public enum ObjectStoreClientLogLevel {
    VERBOSE, DEBUG, FINE, INFO, WARNING, SEVERE, OFF
}
