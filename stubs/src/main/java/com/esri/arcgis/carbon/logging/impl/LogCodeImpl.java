// Stand-in for the platform's log code helper (not in this repo): formats the bundle message of a key with its params.
package com.esri.arcgis.carbon.logging.impl;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class LogCodeImpl {
	private final int value;
	private final String key;
	private Object[] params = new Object[0];

	public LogCodeImpl(int value, String key) { this.value = value; this.key = key; }

	public int value() { return value; }

	public void params(Object... params) { this.params = params == null ? new Object[0] : params; }

	public String message(ResourceBundle bundle) {
		String pattern;
		try {
			pattern = bundle.getString(key);
		} catch (MissingResourceException e) {
			pattern = key;
		}
		return params.length == 0 ? pattern : MessageFormat.format(pattern, params);
	}
}
