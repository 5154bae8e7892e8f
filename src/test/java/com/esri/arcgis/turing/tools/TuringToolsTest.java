/*
 * Runs the notebook server's command-line tools, each in a child JVM with the test classpath,
 * against an AdminHost started in this JVM on a copy of the sample home. The tests share that home
 * and run in their @Order sequence, so each tool sees what the earlier ones changed. Joinsite
 * writes the connection file and machine entry that passwordreset and upgradesite then work on.
 * copySampleHome is public because the admin test classes build their own homes with it.
 */
package com.esri.arcgis.turing.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.carbon.admin.host.AdminHost;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The five tools, each run as its own program against a copy of the sample site home and the admin host stand-in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class TuringToolsTest {

	/**
	 * One directory for the whole class, so every tool run works on the same home.
	 */
	@TempDir
	static Path tmp;
	static Path home;
	static AdminHost host;

	/** Copies the sample notebook server home (stubs' turing-home) to home, for a test to change. */
	public static void copySampleHome(Path home) throws Exception {
		// The resource must be an unpacked directory on the file system, since Path.of needs a
		// file URI to walk.
		Path sample = Path.of(TuringToolsTest.class.getClassLoader().getResource("turing-home").toURI());
		// Files.walk visits a directory before its contents, so each target directory exists
		// before files are copied into it. Files.copy without options fails on an existing file,
		// so home must not already hold the sample.
		try (Stream<Path> s = Files.walk(sample)) {
			for (Path p : (Iterable<Path>) s::iterator) {
				// Resolving the relative path's string form, not the Path itself, keeps this
				// working when sample and home come from different file system providers.
				Path t = home.resolve(sample.relativize(p).toString());
				if (Files.isDirectory(p)) Files.createDirectories(t); else Files.copy(p, t);
			}
		}
	}

	@BeforeAll
	static void startHost() throws Exception {
		home = tmp.resolve("home");
		copySampleHome(home);
		// Set before the AdminHost is built so it serves this copy; the child JVMs get the same
		// values as -D options.
		System.setProperty("arcgis.home", home.toString());
		System.setProperty("arcgis.host", "localhost");
		host = new AdminHost();
		host.start(0);
	}

	@AfterAll
	static void stopHost() {
		host.stop();
	}

	/** Runs a tool's main in its own JVM, as its users do; returns the exit code and the output. */
	static Object[] run(String tool, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), "-Darcgis.home=" + home, "-Darcgis.host=localhost",
				"-Darcgis.https.port=" + host.getPort(), "com.esri.arcgis.turing.tools." + tool));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return new Object[] { p.waitFor(), out };
	}

	@Test
	@Order(1)
	void createsiteReachesTheCoreAndEndsInTheLicenceRefusal() throws Exception {
		// The site is not licensed, so createsite reaches the core and prints its refusal with
		// code 1072 instead of creating a site.
		Object[] r = run("CreateSiteUtility", "-u", "admin", "-p", "secret123");
		String out = (String) r[1];
		assertTrue(out.contains("\"code\":1072"), out);
		assertTrue(out.contains("The notebook server is not authorized"), out);
		assertTrue(out.contains("Failed to create the ArcGIS Notebook Server site."), out);
		assertFalse(new File(home.toFile(), "framework/etc/config-store-connection.json").exists(), "an unlicensed server makes no site");
	}

	@Test
	@Order(2)
	void aBadOptionPrintsTheToolsOwnMessageAfterTheUsage() throws Exception {
		// An unknown option must exit with 1 and still print the tool's own failure and exit
		// lines.
		Object[] r = run("CreateSiteUtility", "-x");
		String out = (String) r[1];
		assertEquals(1, r[0]);
		assertTrue(out.contains("Failed to parse the command line: Unrecognized option: -x"), out);
		assertTrue(out.contains("usage: createsite"), out);
		// printed after the usage: the usage must not silence what follows
		assertTrue(out.lastIndexOf("Exiting the createsite utility.") > out.indexOf("usage: createsite"), out);
	}

	@Test
	@Order(3)
	void joinsiteJoinsTheSiteOfAConnectionFile() throws Exception {
		// Uses the site-connection.json shipped in the sample home, which leaves a ready
		// connection file and a machine entry for localhost.
		Object[] r = run("JoinSiteUtility", "-f", home.resolve("site-connection.json").toString());
		assertEquals(0, r[0], (String) r[1]);
		assertTrue(((String) r[1]).contains("The joinsite utility finished successfully."), (String) r[1]);
		String conn = Files.readString(home.resolve("framework/etc/config-store-connection.json"));
		// The match includes the space after the colon, so it depends on how the connection file
		// is formatted when written.
		assertTrue(conn.contains("\"status\": \"ready\""), conn);
		assertTrue(Files.exists(home.resolve("usr/config-store/machines/localhost.json")));
	}

	@Test
	@Order(4)
	void passwordResetListsAndChangesTheSuperUser() throws Exception {
		assertTrue(((String) run("PasswordReset", "-l")[1]).contains("Primary site administrator account: siteadmin"));
		String before = Files.readString(home.resolve("usr/config-store/security/initialadmin.json"));
		// A 5-character password is under the minimum of 8, and the file must stay byte-for-byte
		// unchanged after the refusal.
		String out = (String) run("PasswordReset", "-p", "short")[1];
		assertTrue(out.contains("does not meet the minimum length requirement of '8'"), out);
		assertEquals(before, Files.readString(home.resolve("usr/config-store/security/initialadmin.json")));
		out = (String) run("PasswordReset", "-p", "newpassword1")[1];
		assertTrue(out.contains("Password changed successfully for initial administrator account 'siteadmin'."), out);
		assertFalse(before.equals(Files.readString(home.resolve("usr/config-store/security/initialadmin.json"))));
	}

	@Test
	@Order(5)
	void upgradesiteUpgradesTheOlderSiteOnce() throws Exception {
		// The two files in notebookruntimes afterwards are the runtimes the upgrade registered.
		Object[] r = run("UpgradeSiteUtility", "-s");
		assertEquals(0, r[0], (String) r[1]);
		assertTrue(((String) r[1]).contains("site was upgraded successfully"), (String) r[1]);
		String[] runtimes = home.resolve("usr/config-store/notebookruntimes").toFile().list();
		assertEquals(2, runtimes.length, "the factory runtimes are registered");
		// A second run must be refused, since the site has already been upgraded.
		String again = (String) run("UpgradeSiteUtility", "-s")[1];
		assertTrue(again.contains("already participates"), again);
	}

	@Test
	@Order(6)
	void postInstallUtilityDiagnosesDockerOnThisMachine() throws Exception {
		// The result depends on whether Docker is usable on the machine running the test, so exit
		// codes 0, 255 and 254 are all accepted.
		Object[] r = run("PostInstallUtility", "-d");
		String out = (String) r[1];
		int code = (Integer) r[0];
		assertTrue(code == 0 || code == 255 || code == 254, out);
		assertTrue(out.contains("docker group") || out.contains("Running the Docker diagnostic tests"), out);
		// -r given only one value is a usage error that exits with 255.
		r = run("PostInstallUtility", "-r", "7.0");
		assertTrue(((String) r[1]).contains("Incorrect number of arguments for the -r parameter."));
		assertEquals(255, r[0]);
	}
}
