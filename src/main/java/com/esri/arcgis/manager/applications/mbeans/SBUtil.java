package com.esri.arcgis.manager.applications.mbeans;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Site builder helpers. */
public class SBUtil {
	private static final Pattern VERSION = Pattern.compile("\"currentVersion\"\\s*:\\s*\"?([0-9.]+)");

	/** The version a GIS server's catalog reports ({@code <catalog>?f=json}), or null when it names none. */
	public static String getServerVersion(URL catalog) throws IOException {
		URL url = new URL(catalog.toString() + (catalog.getQuery() == null ? "?" : "&") + "f=json");
		try (InputStream in = url.openStream()) {
			Matcher m = VERSION.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			return m.find() ? m.group(1) : null;
		}
	}
}
