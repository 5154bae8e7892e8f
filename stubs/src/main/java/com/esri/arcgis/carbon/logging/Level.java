// Stand-in for the platform's log levels (com.esri.arcgis.carbon.logging, not in this repo), most severe first.
package com.esri.arcgis.carbon.logging;

public enum Level {
	SEVERE, WARNING, INFO, FINE, VERBOSE, DEBUG
}
