// Stand-in for the notebook server's admin host (the platform's admin web app and node agent, not in this repo):
// an HTTPS admin endpoint on this machine, https://<host>:<arcgis.https.port>/arcgis/admin, that answers the calls of
// the command-line tools (/admin, /admin/createNewSite, /admin/joinSite, /admin/upgrade) and the admin client's
// and the peers' (/admin/generateToken, /admin/system/licenses, /admin/local/<operation>) by calling the admin core,
// TuringSiteManager, and the admin operations on the core's site-wide jobs (CoreRoutes). It does the node agent's
// part: at start its observers (load, beforeStart), the site manager's start, the heartbeat tasks, then afterStart;
// at stop (stop(), or the JVM's shutdown hook) beforeStop and afterStop; and the node agent's install, upgrade and
// uninstall steps as commands: AdminHost install|upgrade|uninstall.
package com.esri.arcgis.carbon.admin.host;

import com.esri.arcgis.carbon.admin.AdminException;
import com.esri.arcgis.carbon.admin.AdminOperationContext;
import com.esri.arcgis.carbon.admin.AdminOperationContextManager;
import com.esri.arcgis.carbon.admin.CertificateManager;
import com.esri.arcgis.carbon.admin.SSLManager;
import com.esri.arcgis.carbon.admin.SiteManager;
import com.esri.arcgis.carbon.admin.security.SecurityUser;
import com.esri.arcgis.carbon.admin.security.User;
import com.esri.arcgis.carbon.admin.store.ConfigStoreConnection;
import com.esri.arcgis.carbon.admin.store.ConfigStoreFactory;
import com.esri.arcgis.carbon.admin.store.ConfigStoreImpl;
import com.esri.arcgis.carbon.admin.system.ServerDirectory;
import com.esri.arcgis.carbon.admin.system.ServerDirectoryType;
import com.esri.arcgis.carbon.admin.util.PathFinder;
import com.esri.arcgis.carbon.common.IPUtil;
import com.esri.arcgis.carbon.logging.LoggerFactory;
import com.esri.arcgis.nodeagent.NodeAgentException;
import com.esri.arcgis.nodeagent.NodeAgentObserver;
import com.esri.arcgis.nodeagent.NodeAgentPeriodicTask;
import com.esri.arcgis.nodeagent.NodeAgentPlugin;
import com.esri.arcgis.turing.admin.TuringAdminLogCode;
import com.esri.arcgis.turing.admin.TuringSiteManager;
import com.esri.arcgis.turing.admin.notebooks.CreateNotebookRequest;
import com.esri.arcgis.turing.admin.system.ContainerStatistics;
import com.esri.arcgis.turing.admin.system.JupyterNotebookSession;
import com.esri.arcgis.turing.admin.plugins.HeartBeatWriter;
import com.esri.arcgis.turing.admin.plugins.HeartBeatsProcessor;
import com.esri.arcgis.turing.admin.plugins.NotebookConfigObserver;
import com.esri.arcgis.turing.admin.plugins.NotebookUninstallObserver;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs an HTTPS admin endpoint under /arcgis/admin on top of TuringSiteManager. start loads the
 * notebook observers, any of which can stop the start, then starts the site. It schedules the
 * heartbeat writer and processor on one daemon thread, opens the server with the arcgis.keystore
 * certificate, and finally calls afterStart; stop undoes this once. Each request merges its query
 * and form parameters into one map, and the path after the context picks the route. Any failure
 * becomes a JSON error carrying the code of the first AdminException among its causes. Site
 * status, creation, joining, upgrade and token routes need no token. Every other route needs a
 * valid token, which sets the caller's operation context for that call and clears it afterwards.
 */
public class AdminHost {
	private static final String CONTEXT = "/arcgis/admin";
	private final TuringSiteManager site = TuringSiteManager.getInstance();
	private final CoreRoutes coreRoutes = new CoreRoutes(site);
	private HttpsServer server;
	private NodeAgentObserver[] observers;

	/** No argument: starts the host until its process ends. install, upgrade or uninstall: runs that step and exits. */
	public static void main(String[] args) throws Exception {
		if (args.length > 0) {
			nodeAgentCommand(args[0]);
			System.out.println("Node agent step '" + args[0] + "' done.");
			return;
		}
		AdminHost host = new AdminHost();
		host.start(Integer.parseInt(IPUtil.getProductHTTPSPort()));
		Runtime.getRuntime().addShutdownHook(new Thread(host::stop, "admin-host-stop"));
		System.out.println("Admin host stand-in listening on https://" + IPUtil.getFQLocalHost() + ":" + host.getPort() + CONTEXT);
	}

	/** The node agent's observers of the notebook server, each loaded, in the node agent's order. */
	static NodeAgentObserver[] loadObservers() throws NodeAgentException {
		NodeAgentObserver[] obs = { new NotebookConfigObserver(), new NotebookUninstallObserver() };
		for (NodeAgentObserver o : obs)
			o.load(new HashMap<>(), () -> LoggerFactory.getAdminLogger(PathFinder.getDefaultLogsDir(), PathFinder.getEtcDir(), PathFinder.getDefaultStatsDir()));
		return obs;
	}

	/** The node agent's install, upgrade and uninstall steps on every observer (uninstall: all beforeUninstall, then all afterUninstall). */
	public static void nodeAgentCommand(String step) throws NodeAgentException {
		if (!step.matches("install|upgrade|uninstall"))
			throw new IllegalArgumentException("Usage: AdminHost [install|upgrade|uninstall]");
		NodeAgentObserver[] obs = loadObservers();
		for (NodeAgentObserver o : obs) {
			if (step.equals("install")) o.install();
			else if (step.equals("upgrade")) o.upgrade();
			else o.beforeUninstall();
		}
		if (step.equals("uninstall"))
			for (NodeAgentObserver o : obs) o.afterUninstall();
	}

	public int getPort() { return server.getAddress().getPort(); }

	/** Starts the node agent's part, then the HTTPS endpoint (port 0 takes a free port). */
	public void start(int port) throws Exception {
		observers = loadObservers();
		for (NodeAgentObserver o : observers)
			if (!o.beforeStart()) throw new NodeAgentException(o.getName() + " stopped the start.");
		site.start();
		ScheduledExecutorService agent = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "node-agent-tasks");
			t.setDaemon(true);
			return t;
		});
		for (NodeAgentPeriodicTask task : new NodeAgentPeriodicTask[] { new HeartBeatWriter(), new HeartBeatsProcessor() }) {
			((NodeAgentPlugin) task).load(new HashMap<>(),
					() -> LoggerFactory.getAdminLogger(PathFinder.getDefaultLogsDir(), PathFinder.getEtcDir(), PathFinder.getDefaultStatsDir()));
			agent.scheduleAtFixedRate(task, task.getInitialDelayInterval(), task.getPeriodicInterval(), TimeUnit.MINUTES);
		}

		char[] pass = CertificateManager.getKeystorePassword().toCharArray();
		KeyStore ks = KeyStore.getInstance(new File(SSLManager.getCertificatesDirectory(), "arcgis.keystore"), pass);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext(CONTEXT, this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		for (NodeAgentObserver o : observers) o.afterStart();
	}

	/** Stops the endpoint between the observers' beforeStop and afterStop; a second call does nothing. */
	public synchronized void stop() {
		if (observers == null) return;
		try {
			for (NodeAgentObserver o : observers) o.beforeStop();
			if (server != null) server.stop(0);
			for (NodeAgentObserver o : observers) o.afterStop();
		} catch (NodeAgentException e) {
			throw new IllegalStateException(e);
		} finally {
			observers = null;
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		JSONObject answer;
		try {
			Map<String, String> p = params(ex);
			String op = ex.getRequestURI().getPath().substring(CONTEXT.length()).replaceAll("^/+|/+$", "");
			boolean post = "POST".equalsIgnoreCase(ex.getRequestMethod());
			answer = route(op, post, p);
		} catch (Throwable t) {
			answer = error(t);
		}
		byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private JSONObject route(String op, boolean post, Map<String, String> p) throws Exception {
		switch (op) {
		case "":
			if (site.isSiteReady()) {
				if (site.isUpgradeRequired())
					return new JSONObject().put("upgradeRequired", true).put("currentVersion", site.getProductVersion());
				return new JSONObject().put("status", "error").put("error", new JSONObject().put("code", 499).put("messages", new JSONArray().put("Token Required.")));
			}
			return new JSONObject().put("status", "success").put("message",
					"This machine does not participate in any Site. Create a new Site or join an existing Site.");
		case "createNewSite":
			if (!post) return site.getDefaultsForCreatingNewSite().toJSON();
			return site.createNewSite(createRequest(p)).toJSON();
		case "joinSite":
			if (!post) return new JSONObject().put("parameters", new JSONArray().put("adminURL").put("username").put("password"));
			return site.joinSite(new SiteManager.JoinSiteRequest(p.get("adminURL"), p.get("username"), p.get("password"))).toJSON();
		case "upgrade":
			if (!post) return new JSONObject().put("upgradeRequired", site.isSiteReady() && site.isUpgradeRequired()).put("currentVersion", site.getProductVersion());
			site.upgradeSite();
			return new JSONObject().put("status", "success");
		case "generateToken":
			ConfigStoreImpl store = (ConfigStoreImpl) site.getConfigStore();
			if (!store.checkInitialAdminUser(p.get("username"), p.get("password"))) throw new AdminException("Unable to generate token. Invalid username or password.").setHttpErrorCode(400);
			// Every token here lasts a fixed 60 minutes, and any expiration or client parameter is
			// ignored, whereas the ArcGIS Server admin API's generateToken takes the token's
			// lifetime in minutes from its expiration parameter.
			return new JSONObject().put("token", site.getTokenManager().generateToken(p.get("username"), 60)).put("expires", System.currentTimeMillis() + 3600000L);
		default:
			String user = site.getTokenManager().validateToken(p.get("token"));
			if (user == null) throw new AdminException("Token Required.").setHttpErrorCode(499);
			AdminOperationContextManager.setContext(new AdminOperationContext(new SecurityUser(user, p.get("token"), null, "admin", true)));
			try {
				if ("system/licenses".equals(op)) return new JSONObject().put("features", new JSONArray());
				if (op.startsWith("local/")) return local(op.substring("local/".length()), p.get("argument"));
				JSONObject core = coreRoutes.route(op, post, p);
				if (core != null) return core;
				throw new AdminException("Resource '" + op + "' does not exist.").setHttpErrorCode(404);
			} finally {
				AdminOperationContextManager.setContext(null);
			}
		}
	}

	/** The operations one machine of the site asks another to run on itself (AdminClient.doLocalOperation). */
	private JSONObject local(String op, String arg) throws Exception {
		JSONObject ok = new JSONObject().put("status", "success");
		switch (op) {
		case "configStoreConnection":
			ConfigStoreConnection conn = ConfigStoreFactory.getConfigStoreConnection();
			conn.setStatus(null);
			return ok.put("configStoreConnection", conn.toJSON());
		case "openNotebook":
			return ok.put("notebookConnectionInfo", site.getNotebooksManager().openNotebookLocal(CreateNotebookRequest.fromJSONString(argument(arg))).toJSON());
		case "openNotebookAsync":
			return ok.put("jobId", site.getNotebooksManager().openNotebookAsynclocal(CreateNotebookRequest.fromJSONString(argument(arg))));
		case "localHealthCheck":
			return ok.put("available", site.getContainersManager().localHealthCheck());
		case "validateRuntimes":
			return site.getNotebooksManager().validateNotebookRuntimesLocal().put("status", "success");
		case "terminateContainer":
			CoreRoutes.existing(site.getContainersManager(), argument(arg));
			site.getContainersManager().terminateContainerLocal(arg);
			return ok;
		case "sessions":
			CoreRoutes.existing(site.getContainersManager(), argument(arg));
			JSONArray sessions = new JSONArray();
			for (JupyterNotebookSession js : site.getContainersManager().getJupyterSessionInfosLocal(arg).get()) sessions.put(js.toJSON());
			return ok.put("sessions", sessions);
		case "allStatistics":
			return ok.put("localContainerStats", site.getContainersManager().getAllContainerStatsLocal());
		case "statistics":
			ContainerStatistics stats = site.getContainersManager().getContainerStatsLocal(arg);
			if (stats == null) throw new AdminException(TuringAdminLogCode.DOCKER_CONTAINER_NOT_FOUND).setHttpErrorCode(404);
			return stats.toJSON();
		case "containerLogs":
			JSONObject a = new JSONObject(argument(arg));
			return ok.put("containerLogs", new JSONArray(site.getContainersManager().getContainerLogsLocal(a.getString("containerId"), a.getInt("tail"))));
		case "restartTomcat":
			site.restartTomcatLocal();
			return ok;
		case "mostRecentStatistics":
			return site.getSystemManager().getLocalSystemStatistics();
		case "editWorkspace":
			JSONObject dirs = new JSONObject(argument(arg));
			site.editWorkspaceServerDirLocal(ServerDirectory.fromJSON(new JSONObject(dirs.getString("newDir"))),
					ServerDirectory.fromJSON(new JSONObject(dirs.getString("oldDir"))));
			return ok;
		default:
			throw new AdminException("Operation '" + op + "' does not exist.").setHttpErrorCode(404);
		}
	}

	/** The argument a peer sends; without one the core's "Parameters missing." (400). */
	private static String argument(String arg) {
		if (arg == null || arg.isEmpty()) throw new AdminException(TuringAdminLogCode.PARAMETERS_MISSING).setHttpErrorCode(400);
		return arg;
	}

	/** The createNewSite form as the site manager's request. */
	private static SiteManager.CreateNewSiteRequest createRequest(Map<String, String> p) {
		if (p.get("password") == null || !p.get("password").equals(p.get("confirmPassword")))
			throw new AdminException("The password and its confirmation do not match.").setHttpErrorCode(400);
		User iaa = null;
		if (p.get("username") != null) {
			iaa = new User();
			iaa.setUsername(p.get("username"));
			iaa.setPassword(p.get("password"));
		}
		ServerDirectory[] dirs = null;
		if (p.get("directories") != null) {
			JSONArray a = new JSONArray(p.get("directories"));
			dirs = new ServerDirectory[a.length()];
			for (int i = 0; i < a.length(); i++) {
				JSONObject d = a.getJSONObject(i);
				dirs[i] = new ServerDirectory(d.getString("name"), d.getString("path"), ServerDirectoryType.valueOf(d.getString("type")));
			}
		}
		ConfigStoreConnection conn = p.get("configStoreConnection") == null ? null : ConfigStoreConnection.fromJSONString(p.get("configStoreConnection"));
		return new SiteManager.CreateNewSiteRequest(iaa, conn, null, dirs);
	}

	/** The admin API's error answer: the message and code of the first admin exception in the causes. */
	static JSONObject error(Throwable t) {
		Throwable c = t;
		while (!(c instanceof AdminException) && c.getCause() != null) c = c.getCause();
		int code = c instanceof AdminException ? ((AdminException) c).getCode() : 500;
		String msg = c instanceof AdminException ? c.getMessage() : String.valueOf(c);
		return new JSONObject().put("status", "error").put("messages", new JSONArray().put(msg)).put("code", code);
	}

	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<>();
		parse(ex.getRequestURI().getRawQuery(), p);
		parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
		return p;
	}

	private static void parse(String s, Map<String, String> p) {
		if (s == null || s.isEmpty()) return;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) p.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
		}
	}
}
