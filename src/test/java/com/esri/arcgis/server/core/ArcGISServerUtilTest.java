/*
 * Checks two ArcGISServerUtil helpers: one lists a catalog's services of one type as full service
 * URLs, and the other finds a web project's faces-config.xml. The catalog check runs before the
 * IDE host is started. The faces-config check needs the host started, then the sample copied and
 * opened as a project.
 */
package com.esri.arcgis.server.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import example.ide.IdeHostExample;

/** The plug-in's library calls for other plug-ins. */
class ArcGISServerUtilTest {
	@TempDir
	Path temp;

	@Test
	void catalogLookupAndFacesConfigLocation() throws Exception {
		String url = "http://gishost:8399/arcgis/services";
		// Each service path is appended to the catalog URL with its type suffix, in catalog order;
		// the user and password arguments are empty.
		assertArrayEquals(new String[] { url + "/Cities/MapServer", url + "/Parcels/MapServer" },
				ArcGISServerUtil.getArcGISInternetServices(url, "", "", "MapServer"));

		// The host is started first, so the copied sample's project can then be looked up through
		// it.
		IdeHostExample.startHost(temp.resolve("state").toFile());
		File folder = IdeHostExample.copySample(temp.resolve("mapapp").toFile());
		assertEquals(new File(folder, "WebContent/WEB-INF/faces-config.xml").getAbsoluteFile(),
				ArcGISServerUtil.getFacesConfigFile(IdeHostExample.project(folder)).getLocation().toFile());
	}
}
