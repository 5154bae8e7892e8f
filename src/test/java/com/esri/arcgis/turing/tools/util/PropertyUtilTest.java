/*
 * Checks PropertyUtil's reads and writes on a properties file named by path. A missing key that is
 * required throws, while one that is optional gives null. An empty key is refused with its own
 * message, and setProperty rewrites a value that the next read returns.
 */
package com.esri.arcgis.turing.tools.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PropertyUtilTest {

	@Test
	void readsAndRewritesKeysAndRefusesAnEmptyKey(@TempDir Path dir) throws Exception {
		Path props = dir.resolve("createsite.properties");
		Files.writeString(props, "SERVER_ADMIN_USERNAME=admin\n");
		String file = props.toString();
		assertEquals("admin", PropertyUtil.getProperty(file, "SERVER_ADMIN_USERNAME", true));
		assertNull(PropertyUtil.getProperty(file, "SERVER_WORKSPACE_PATH", false));
		// The same missing-key lookup that gives null with false throws once the key is required.
		assertThrows(RuntimeException.class, () -> PropertyUtil.getProperty(file, "SERVER_ADMIN_PASSWORD", true));
		RuntimeException e = assertThrows(RuntimeException.class, () -> PropertyUtil.getProperty(file, "", true));
		assertEquals("The parameter property key is empty.", e.getMessage());
		// The rewrite goes to the same file, and the read after it must see "other" in place of
		// "admin".
		PropertyUtil.setProperty(file, "SERVER_ADMIN_USERNAME", "other");
		assertEquals("other", PropertyUtil.getProperty(file, "SERVER_ADMIN_USERNAME", true));
	}
}
