/*
 * Properties whose getAsMap copies every String-valued property, defaults included, into a new
 * mutable HashMap.
 */
package com.esri.arcgisws.runtime.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/** The runtime's configuration properties. */
public class CommonProperties extends Properties {
	private static final long serialVersionUID = 1L;

	public Map<String, Object> getAsMap() {
		Map<String, Object> map = new HashMap<String, Object>();
		for (String name : stringPropertyNames()) {
			map.put(name, getProperty(name));
		}
		return map;
	}
}
