package com.esri.arcgis.webgis;

/**
 * What a run does: restore (import), back up (export) or print the configuration.
 */
public enum WebGISRequestType {
    IMPORT, EXPORT, CONFIG
}
