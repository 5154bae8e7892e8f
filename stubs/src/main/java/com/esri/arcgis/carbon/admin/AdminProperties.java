// Stand-in for the platform's admin properties (not in this repo): admin.properties on the classpath.
package com.esri.arcgis.carbon.admin;

import java.io.InputStream;
import java.util.Properties;

public class AdminProperties {
	private static final Properties PROPS = new Properties();

	static {
		try (InputStream in = AdminProperties.class.getClassLoader().getResourceAsStream("admin.properties")) {
			if (in == null) throw new IllegalStateException(AdminLogCode.ADMIN_PROP_FILE_NOT_FOUND.params("admin.properties").message());
			PROPS.load(in);
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String get(String name) {
		if (!PROPS.containsKey(name)) throw new RuntimeException(AdminLogCode.ADMIN_MISSING_KEY_PROP.params(name).message());
		return PROPS.getProperty(name);
	}
}
