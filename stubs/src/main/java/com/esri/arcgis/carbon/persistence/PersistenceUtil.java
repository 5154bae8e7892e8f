// Stand-in for the platform's config-item helpers (not in this repo), on the file-system store.
package com.esri.arcgis.carbon.persistence;

import com.esri.arcgis.carbon.persistence.impl.filesystem.FSConfigPersistence;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.charset.StandardCharsets;

public class PersistenceUtil {

	/** Accepts the .json items of a container. */
	public static class JSONFilter implements FilenameFilter {
		public boolean accept(File dir, String name) { return name.endsWith(".json"); }
	}

	public static void putConfigItemAsString(String container, String name, String content, FSConfigPersistence store) {
		store.put(container, name, content.getBytes(StandardCharsets.UTF_8));
	}

	public static String getConfigItemContentAsString(String container, String name, FSConfigPersistence store) {
		byte[] b = store.get(container, name);
		return b == null ? null : getStringFromBytes(b);
	}

	public static boolean configItemExists(String container, String name, FSConfigPersistence store) {
		return store.exists(container, name);
	}

	public static void removeConfigItem(String container, String name, FSConfigPersistence store) {
		store.remove(container, name);
	}

	public static String getStringFromBytes(byte[] bytes) { return new String(bytes, StandardCharsets.UTF_8); }
}
