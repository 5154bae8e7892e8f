/*
 * Holds one process-wide AGSConnector; setConnector overwrites it without checks, and getConnector
 * throws IllegalStateException until one is set.
 */
package com.esri.arcgis.rest.server;

public final class AGSConnectorFactory {
	private static AGSConnector instance;

	public static AGSConnector setConnector(AGSConnector connector) {
		instance = connector;
		return instance;
	}

	public static AGSConnector getConnector() {
		if (instance == null) {
			throw new IllegalStateException("Connector has not been set");
		}
		return instance;
	}
}
