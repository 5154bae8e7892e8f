/*
 * Holds one java.util.logging logger named for the runtime package, shared by every caller.
 */
package com.esri.arcgisws.runtime.util;

import java.util.logging.Logger;

/** The runtime's logger. */
public final class CommonLogger {

	private static final Logger LOGGER = Logger.getLogger("com.esri.arcgisws.runtime");

	private CommonLogger() {
	}

	public static Logger getLogger() {
		return LOGGER;
	}
}
