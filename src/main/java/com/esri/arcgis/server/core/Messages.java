/*
 * Looks up localized UI strings from the messages resource bundle, which is loaded once when the
 * class is initialized. A key that is missing comes back wrapped in exclamation marks, so key X
 * returns !X!.
 */
package com.esri.arcgis.server.core;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	private static final String BUNDLE_NAME = "com.esri.arcgis.server.core.messages";

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
