// Stand-in for the GIS engine request targets (com.esri.arcgis.discovery.RequestTarget, platform code not in this repository).
package com.esri.arcgis.discovery;



public enum RequestTarget { SERVER_OBJECT, SERVER_OBJECT_EXTENSION }
