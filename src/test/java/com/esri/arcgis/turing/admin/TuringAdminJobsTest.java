/*
 * Runs the admin core's site-wide jobs over HTTPS against an AdminHost started in this JVM, with a
 * Docker engine listening on the port named by DOCKER_HOST. Setup copies the sample home into a
 * temporary directory and points the arcgis.home and arcgis.host properties at it. It then joins
 * the site from its connection file, upgrades it, and keeps an admin token in a static field that
 * post adds to every later call. The tests run in their @Order sequence and share one site. The
 * container the second test creates is the one the seventh terminates, and the last test deletes
 * the site the others use, so running a test alone or reordering them changes what it sees.
 */
package com.esri.arcgis.turing.admin;

import com.esri.arcgis.turing.tools.TuringToolsTest;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.carbon.admin.host.AdminHost;
import com.esri.arcgis.carbon.admin.store.ConfigStoreConnection;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import standin.docker.DockerEngineStandIn;

/**
 * The admin core's site-wide jobs through the admin host, on a copy of the sample site joined and upgraded, with
 * the Docker engine stand-in at DOCKER_HOST (set for the test JVM by the build).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TuringAdminJobsTest {
	/**
	 * Name given to the container that the second test creates in the engine and the seventh test
	 * terminates.
	 */
	static final String CONTAINER = "5f0c8e2a9b7d4c6e8a1b3c5d7e9f1a2b";
	/**
	 * Id of the notebook the sample site lists first; the sixth test expects it at the head of the
	 * list and then closes it.
	 */
	static final String NOTEBOOK = "8b2d4f6a1c3e4a5b9d7f0e2c4a6b8d0f";

	/**
	 * Static, so JUnit creates one directory for the whole class, and all tests share the copied
	 * home and the workspace path under it.
	 */
	@TempDir
	static Path tmp;
	static Path home;
	static AdminHost host;
	static DockerEngineStandIn engine;
	static HttpClient client;
	/**
	 * Stays null until setup has generated it, so the upgrade and generateToken calls go out
	 * without a token parameter and every call after them carries one.
	 */
	static String token;

	@BeforeAll
	static void start() throws Exception {
		home = tmp.resolve("home");
		TuringToolsTest.copySampleHome(home);
		System.setProperty("arcgis.home", home.toString());
		System.setProperty("arcgis.host", "localhost");
		// TuringSiteManagerTest uses the same getInstance object, so the manager is cleaned up
		// before this class starts its own host and joins.
		TuringSiteManager.getInstance().cleanup();
		host = new AdminHost();
		// Port 0 lets the system choose a free port; post reads the chosen one back through
		// host.getPort().
		host.start(0);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] c, String a) {}
			public void checkServerTrusted(X509Certificate[] c, String a) {}
			public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
		} }, null);
		client = HttpClient.newBuilder().sslContext(ssl).build();
		// Joining must come before the upgrade and the token request, since both are calls against
		// the joined site.
		TuringSiteManager.getInstance().joinSite(ConfigStoreConnection.fromJSONString(Files.readString(home.resolve("site-connection.json"))));
		// The body is empty and token is still null here, so the request body is exactly "".
		assertEquals("success", post("upgrade", "").getString("status"));
		token = post("generateToken", "username=siteadmin&password=changeit1").getString("token");
		// the engine starts after the upgrade, which would stop the site's container
		engine = new DockerEngineStandIn();
		engine.start(URI.create(System.getenv("DOCKER_HOST")).getPort());
	}

	@AfterAll
	static void stop() {
		// Called once after the last test, which has already deleted the site.
		host.stop();
		engine.stop();
	}

	static JSONObject post(String op, String form) throws Exception {
		HttpRequest req = HttpRequest.newBuilder(URI.create("https://localhost:" + host.getPort() + "/arcgis/admin/" + op))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form + (token == null ? "" : "&token=" + token))).build();
		return new JSONObject(client.send(req, HttpResponse.BodyHandlers.ofString()).body());
	}

	/**
	 * Form-encodes JSON before it goes into a form body, so {"a":1} is sent as %7B%22a%22%3A1%7D
	 * and its quotes, braces and colons survive the form parsing.
	 */
	static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

	static String engine(String method, String path, HttpRequest.BodyPublisher body) throws Exception {
		HttpRequest req = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + engine.getPort() + path)).method(method, body).build();
		return client.send(req, HttpResponse.BodyHandlers.ofString()).body();
	}

	@Test
	@Order(1)
	void validateRuntimesFindsAnImageOnceItIsLoaded() throws Exception {
		// Before any image is loaded, both runtimes of the sample site report runtimeExists as the
		// string "false", not a boolean.
		JSONArray rts = post("local/validateRuntimes", "").getJSONArray("notebookRuntimes");
		assertEquals(2, rts.length(), rts.toString());
		for (Object o : rts) assertEquals("false", ((JSONObject) o).getString("runtimeExists"));
		// The image tarball must be on the test classpath as a file, because Path.of needs a file
		// URI.
		Path image = Path.of(getClass().getClassLoader().getResource("docker-images/notebook-standard-7.0.tar.gz").toURI());
		assertTrue(engine("POST", "/v1.41/images/load", HttpRequest.BodyPublishers.ofFile(image)).contains("Loaded image: notebook-standard:7.0"));
		// After the load the check goes through the notebooks endpoint, which groups runtimes per
		// machine. Only runtimes whose name ends in "Standard" should now exist; the others must
		// still answer "false".
		for (Object o : post("notebooks/runtimes/validate", "").getJSONArray("machines").getJSONObject(0).getJSONArray("notebookRuntimes")) {
			JSONObject rt = (JSONObject) o;
			assertEquals(rt.getString("notebookRuntimeName").endsWith("Standard") ? "true" : "false", rt.getString("runtimeExists"), rt.toString());
		}
	}

	@Test
	@Order(2)
	void aContainersLogsAndStatisticsComeBack() throws Exception {
		// Memory is in bytes: 4294967296 / 1024³ = 4, which is the 4.0 memoryLimitGB that the
		// statistics call must report.
		engine("POST", "/containers/create?name=" + CONTAINER, HttpRequest.BodyPublishers.ofString("{\"Image\":\"4a6cf72d2148\",\"HostConfig\":{\"Memory\":4294967296}}"));
		// Started before the logs and statistics are asked for, which read from the running
		// container.
		engine("POST", "/containers/" + CONTAINER + "/start", HttpRequest.BodyPublishers.noBody());
		JSONObject logs = post("system/containers/" + CONTAINER + "/logs", "tail=10");
		assertEquals("/bin/bash -c jupyter notebook", logs.getJSONArray("containerLogs").getString(0), logs.toString());
		JSONObject stats = post("system/containers/" + CONTAINER + "/statistics", "");
		assertEquals(4.0, stats.getDouble("memoryLimitGB"), 0.001, stats.toString());
		assertEquals(CONTAINER, post("system/containers/statistics", "").getJSONArray("statistics").getJSONObject(0).getString("id"));
		// an unknown container: the core's own answers, no NullPointerException
		assertEquals("Docker container not found.", post("local/statistics", "argument=nope").getJSONArray("messages").getString(0));
		// The same unknown id through the per-container path yields an error code instead of a
		// messages array.
		assertEquals(5106, post("system/containers/nope/statistics", "").getInt("code"));
		// Each terminate, sessions and session-delete route, in both the system and local forms,
		// must give the same not-found message for an unknown id.
		for (String op : new String[] { "system/containers/nope/terminate", "system/containers/nope/sessions", "system/containers/nope/sessions/s1/delete",
				"local/terminateContainer?argument=nope", "local/sessions?argument=nope" })
			assertEquals("Docker container not found.", post(op, "").getJSONArray("messages").getString(0), op);
	}

	@Test
	@Order(3)
	void systemPropertiesAreCheckedStoredAndRead() throws Exception {
		// A negative value is refused with a message, and the next call shows the stored value is
		// still 20.
		JSONObject bad = post("system/properties/update", "properties=" + enc("{\"maxContainersPerNode\":-1}"));
		assertEquals("Input should be non negative number: maxContainersPerNode.", bad.getJSONArray("messages").getString(0));
		assertEquals(20, post("system/properties", "").getInt("maxContainersPerNode"));
		// A value of 5 is accepted, and reading the properties back proves it was stored rather
		// than only acknowledged.
		assertTrue(post("system/properties/update", "properties=" + enc("{\"maxContainersPerNode\":5}")).getBoolean("updated"));
		assertEquals(5, post("system/properties", "").getInt("maxContainersPerNode"));
		assertEquals("localhost", post("system/statistics", "").getJSONArray("mostRecentStatistics").getJSONObject(0).getString("machineName"));
	}

	@Test
	@Order(4)
	void aRuntimeIsRegisteredListedAndUnregistered() throws Exception {
		// The imageId is the same one the second test used to create its container.
		String rt = "{\"id\":\"custom-1\",\"name\":\"Custom\",\"version\":\"7.0\",\"imageId\":\"4a6cf72d2148\"}";
		assertEquals("success", post("notebooks/runtimes/register", "runtimeJSON=" + enc(rt)).getString("status"));
		assertTrue(post("notebooks/runtimes", "").toString().contains("\"custom-1\""));
		// Registering the same id a second time is refused with a message, not treated as an
		// update.
		assertEquals("Notebook runtime already exists.", post("notebooks/runtimes/register", "runtimeJSON=" + enc(rt)).getJSONArray("messages").getString(0));
		// The reply is not checked; the listing after it shows whether the runtime is gone.
		post("notebooks/runtimes/custom-1/unregister", "");
		assertFalse(post("notebooks/runtimes", "").toString().contains("\"custom-1\""));
	}

	@Test
	@Order(5)
	void theDefaultTemplateIsUpdatedAndRestored() throws Exception {
		// The template as it stands before the test is kept in serialized form, so that after the
		// restore the two strings can be compared whole.
		String factory = post("notebooks/defaultTemplate", "").getJSONObject("defaultTemplate").toString();
		post("notebooks/defaultTemplate/update", "defaultTemplate=" + enc("{\"cells\":[],\"nbformat\":4}"));
		assertEquals(0, post("notebooks/defaultTemplate", "").getJSONObject("defaultTemplate").getJSONArray("cells").length());
		post("notebooks/defaultTemplate/restore", "");
		assertEquals(factory, post("notebooks/defaultTemplate", "").getJSONObject("defaultTemplate").toString());
	}

	@Test
	@Order(6)
	void notebooksAreListedAndClosedAndExecutionStaysBehindItsChecks() throws Exception {
		// The open notebook from the sample site comes first in the listing.
		assertEquals(NOTEBOOK, post("notebooks", "").getJSONArray("notebooks").getJSONObject(0).getString("id"));
		// With the default async mode and with async=false, executeNotebook for an unknown item is
		// refused at its checks and never runs.
		assertEquals("Psa user no open notebook.", post("notebooks/executeNotebook", "itemId=1a2b").getJSONArray("messages").getString(0));
		assertEquals(1072, post("notebooks/executeNotebook", "itemId=1a2b&async=false").getInt("code"));
		// Closing the only open notebook leaves the listing empty.
		post("notebooks/" + NOTEBOOK + "/close", "");
		assertTrue(post("notebooks", "").getJSONArray("notebooks").isEmpty());
	}

	@Test
	@Order(7)
	void aContainerIsTerminatedInTheEngineAndTheSite() throws Exception {
		// The container from the second test is removed from the site's list and from the engine.
		assertEquals("success", post("system/containers/" + CONTAINER + "/terminate", "").getString("status"));
		assertTrue(post("system/containers", "").getJSONArray("containers").isEmpty());
		// all=1 makes the engine list stopped containers too, so "[]" means the container was
		// removed, not only stopped.
		assertEquals("[]", engine("GET", "/containers/json?all=1", HttpRequest.BodyPublishers.noBody()));
	}

	@Test
	@Order(8)
	void aServerDirectoryIsEdited() throws Exception {
		// A path under the class's temp directory that nothing has created yet.
		Path ws = tmp.resolve("workspace2");
		post("system/directories/arcgisworkspace/edit", "physicalPath=" + enc(ws.toString()));
		// The edit must reach the config store file of that directory, not only the host's reply.
		assertTrue(Files.readString(home.resolve("usr/config-store/serverdirs/arcgisworkspace.json")).contains(ws.toString()));
	}

	@Test
	@Order(9)
	void theSiteIsDeleted() throws Exception {
		// Runs last because it removes the site the other tests use; success also deletes the
		// node's config-store connection file.
		assertEquals("success", post("deleteSite", "").getString("status"));
		assertFalse(Files.exists(home.resolve("framework/etc/config-store-connection.json")));
	}
}
