package com.esri.arcgis.rest.framework;

import com.esri.arcgis.rest.service.DiscoveryAGSConnector;

/**
 * Factory which acts as a repository for a <code>DiscoveryAGSConnector</code> instance.
 */

public final class DiscoveryFactory {

	/**
	 * Shared by the whole class loader; once closed is set, every get and set throws.
	 */
	private static DiscoveryAGSConnector connector;
	private static boolean closed;

	/**
	 * Sets the Connector and returns it.
	 * @param connector new Connector.
	 * @return the Connector that was set.
	 */

	public static DiscoveryAGSConnector setConnector(
		DiscoveryAGSConnector connector) {
		checkClosed();
		DiscoveryFactory.connector = connector;
		return connector;
	}

	/**
	 * Returns the Connector.
	 * @return Connector.
	 */

	public static DiscoveryAGSConnector getConnector() {
		checkClosed();
		// Separates "never set" from "closed", which checkClosed reports above.
		if (connector == null) {
			throw new IllegalStateException("Connector has not been set");
		}
		return connector;
	}

	/**
	 * Closes all REST objects managed by this factory and
	 * the factory itself.
	 */

	public static void close() {
		// Closing an already closed factory throws. Closing before a connector is set does nothing
		// and leaves the factory open, so setConnector still works afterwards.
		checkClosed();
		if (connector != null) { // skip if the connector hasn't been set
			connector.close();
			connector = null;
			closed = true;
		}
	}

	/**
	 * Returns whether this factory has been closed.
	 * @return <code>true</code> if closed, otherwise <code>false</code>.
	 */

	public static boolean isClosed() {
		return closed;
	}

	// Throws if the factory has already been closed
	private static void checkClosed() {
		if (closed) {
			throw new IllegalStateException("Factory already closed");
		}
	}

}
