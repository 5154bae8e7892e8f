/*
 * Exercises ConfigUtil's round trip over a faces-config XML tree. parse fills web contexts and
 * servers from the file, the test adds or removes services on those contexts, and update writes
 * the result back. getBeanByClass then counts beans of one class in the saved text. The load and
 * save helpers turn XML text into an XMLConfiguration and back, so each check reads what was
 * actually written. A second test passes update editor text that does not parse and expects the
 * save to fail.
 */
package com.esri.arcgis.server.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Path;
import java.util.ArrayList;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.XMLConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import example.ide.IdeHostExample;

/** The faces-config edits of the action's debug path (commons-configuration XML tree). */
class ConfigUtilTest {
	@TempDir
	Path temp;

	/**
	 * Validation is turned off before loading, so the text is read without being checked against
	 * its declared grammar.
	 */
	private static XMLConfiguration load(String xml) throws Exception {
		XMLConfiguration config = new XMLConfiguration();
		config.setValidating(false);
		config.load(new StringReader(xml));
		return config;
	}

	private static String save(XMLConfiguration config) throws Exception {
		StringWriter writer = new StringWriter();
		config.save(writer);
		return writer.toString();
	}

	@Test
	void addAndRemoveServicesKeepsTheUserWhileReferenced() throws Exception {
		IdeHostExample.startHost(temp.resolve("state").toFile());
		File folder = IdeHostExample.copySample(temp.resolve("mapapp").toFile());
		XMLConfiguration config = new XMLConfiguration();
		config.setValidating(false);
		config.load(new File(folder, "WebContent/WEB-INF/faces-config.xml"));
		// parse fills contexts with the web contexts it finds and servers with the servers; the
		// loop below adds both services to the first context.
		ArrayList<GISServer> contexts = new ArrayList<>(), servers = new ArrayList<>();
		ConfigUtil.parse(config, contexts, servers);
		String url = "http://gishost:8399/arcgis/services";
		ArcGISInternetServer server = new ArcGISInternetServer(url, "editor", "s3cret", false);
		for (String name : new String[] { "Cities", "Parcels" }) {
			ArcGISInternetService service = new ArcGISInternetService(url + "/" + name + "/MapServer", name, "MapServer");
			contexts.get(0).add(service);
			// Both services share one server object, so update writes a single AGSUser bean for
			// them, as the first count asserts.
			service.setServer(server);
		}
		// The empty first list means no services are deleted on this pass.
		String xml = save(ConfigUtil.update(config, new ArrayList<>(), contexts));
		assertEquals(1, ConfigUtil.getBeanByClass(load(xml), "com.esri.adf.web.ags.data.AGSUser").size());
		assertEquals(2, ConfigUtil.getBeanByClass(load(xml), "com.esri.adf.web.ags.data.AGSMapResource").size());

		// The saved text is reloaded and parsed into cleared lists, so the removal works on the
		// beans as they were written.
		config = load(xml);
		contexts.clear();
		servers.clear();
		ConfigUtil.parse(config, contexts, servers);
		// Child 0 is Cities, the first service added above, as the final assertion confirms.
		GISService cities = (GISService) contexts.get(0).getChildren()[0];
		contexts.get(0).remove(cities);
		ArrayList<GISService> deleted = new ArrayList<>();
		deleted.add(cities);
		// Cities goes in the deleted list, so its map resource bean is removed; the user bean
		// stays because Parcels still uses the same server.
		xml = save(ConfigUtil.update(config, deleted, contexts));

		assertEquals(1, ConfigUtil.getBeanByClass(load(xml), "com.esri.adf.web.ags.data.AGSMapResource").size());
		assertEquals(1, ConfigUtil.getBeanByClass(load(xml), "com.esri.adf.web.ags.data.AGSUser").size(),
				"Parcels still refers to the user bean");
		assertTrue(xml.contains("/Parcels/MapServer") && !xml.contains("/Cities/MapServer"));
	}

	@Test
	void editorContentThatDoesNotParseFailsTheSave() throws Exception {
		IdeHostExample.startHost(temp.resolve("state").toFile());
		File folder = IdeHostExample.copySample(temp.resolve("mapapp").toFile());
		// The text stops after an open managed-bean element, so it is not well-formed; update
		// throws ConfigurationException instead of writing it.
		assertThrows(ConfigurationException.class, () -> ConfigUtil.update(IdeHostExample.project(folder), "<faces-config><managed-bean>"));
	}
}
