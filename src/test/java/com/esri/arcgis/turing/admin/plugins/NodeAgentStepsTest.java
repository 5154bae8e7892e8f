/*
 * Runs each node agent step as its own AdminHost process on a temporary copy of the sample home,
 * then checks the files the step leaves behind. The tests share that home and run in order.
 * Install creates the keystore that the later steps find, and uninstall first starts a host and
 * joins the site so that a machine entry exists to unregister.
 */
package com.esri.arcgis.turing.admin.plugins;

import com.esri.arcgis.turing.tools.TuringToolsTest;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The node agent's install, upgrade and uninstall steps, run as the admin host's commands on a copy of the sample home. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NodeAgentStepsTest {

	@TempDir
	static Path tmp;
	/**
	 * etc is framework/etc inside the copied home, where the certificates and the connection file
	 * live.
	 */
	static Path home, etc;

	@BeforeAll
	static void copyHome() throws Exception {
		home = tmp.resolve("home");
		etc = home.resolve("framework/etc");
		TuringToolsTest.copySampleHome(home);
	}

	/**
	 * Builds a child command from the same java binary and classpath as the test, with the home,
	 * host and HTTPS port passed as system properties. Stderr is merged into stdout, so the output
	 * read back holds errors too.
	 */
	static ProcessBuilder java(String port, String main, String... args) {
		List<String> cmd = new ArrayList<>(Arrays.asList(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), "-Darcgis.home=" + home, "-Darcgis.host=localhost", "-Darcgis.https.port=" + port, main));
		cmd.addAll(Arrays.asList(args));
		return new ProcessBuilder(cmd).redirectErrorStream(true);
	}

	/**
	 * Runs one step with port 0 and reads all output before waitFor, so the child cannot block on
	 * a full pipe. A nonzero exit fails the test, with the output as the message.
	 */
	static String host(String step) throws Exception {
		Process p = java("0", "com.esri.arcgis.carbon.admin.host.AdminHost", step).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, p.waitFor(), out);
		return out;
	}

	@Test
	@Order(1)
	void installCreatesTheKeystorePasswordAndCertificate() throws Exception {
		// Checked first, so the test proves that install, not the sample home, created the
		// password file.
		assertFalse(Files.exists(etc.resolve("certificates/keystore.pass")));
		host("install");
		assertFalse(Files.readString(etc.resolve("certificates/keystore.pass")).isBlank());
		assertTrue(Files.size(etc.resolve("certificates/arcgis.keystore")) > 0);
	}

	@Test
	@Order(2)
	void upgradeAppliesTheKeyAliasOfServerXmlThenDeletesIt() throws Exception {
		// A server.xml with a keyAlias, whose value upgrade must carry into keystore.properties
		// before it deletes the file.
		Files.writeString(etc.resolve("server.xml"), "<Server><Connector port=\"11443\" SSLEnabled=\"true\" keyAlias=\"mycert\"/></Server>");
		host("upgrade");
		assertTrue(Files.readString(home.resolve("framework/runtime/tomcat/conf/keystore.properties")).contains("keyAlias=mycert"));
		assertFalse(Files.exists(etc.resolve("server.xml")));
		assertTrue(Files.exists(etc.resolve("nodeagent_upgrade_complete.txt")));
	}

	@Test
	@Order(3)
	void uninstallUnregistersTheMachineAndDeletesTheRuntimeFiles() throws Exception {
		// With no step argument the host keeps serving until it is destroyed in the finally block.
		Process host = java("0", "com.esri.arcgis.carbon.admin.host.AdminHost").start();
		try {
			String line = new BufferedReader(new InputStreamReader(host.getInputStream(), StandardCharsets.UTF_8)).readLine();
			String port = line.replaceAll(".*:(\\d+)/arcgis/admin$", "$1");
			Process join = java(port, "com.esri.arcgis.turing.tools.JoinSiteUtility", "-f", home.resolve("site-connection.json").toString()).start();
			String out = new String(join.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			assertEquals(0, join.waitFor(), line + out);
		} finally {
			// The host is destroyed even if the join fails, and waitFor makes sure it has exited
			// before uninstall runs on the same home.
			host.destroy();
			host.waitFor();
		}
		Path machine = home.resolve("usr/config-store/machines/localhost.json");
		assertTrue(Files.exists(machine));
		// A file placed in the runtime's jre/bin, so the test can see that uninstall deletes the
		// runtime files.
		Path log = Files.createDirectories(home.resolve("framework/runtime/jre/bin")).resolve("hs_err.log");
		Files.writeString(log, "x");
		// With this file present in etc, uninstall is expected to keep
		// config-store-connection.json, as the last assertion checks.
		Files.writeString(etc.resolve("upgrade.txt"), "");
		assertTrue(host("uninstall").contains("Unregistered server machine successfully."));
		assertFalse(Files.exists(machine));
		assertFalse(Files.exists(log));
		assertTrue(Files.exists(etc.resolve("config-store-connection.json")), "kept for the upgrade");
	}
}
