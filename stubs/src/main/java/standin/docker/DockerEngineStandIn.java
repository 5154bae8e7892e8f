// Stand-in for the Docker engine (a host program; the notebook images cannot be had here): an HTTP server on the
// loopback address that answers the Engine API calls of the notebook admin core (org.mandas docker-client, reached
// through DOCKER_HOST=tcp://127.0.0.1:<port>) and of the docker command line pointed at the same DOCKER_HOST
// (ps, load, pull, create/run, start, stop, rm, logs, exec). It keeps, in memory, the images loaded into it (docker
// load: a `docker save` archive, tar or tar.gz; the image id is the SHA-256 of its config file, as the engine
// computes it) and the containers created on it, with their state, their log and their statistics. It runs no
// process: a container's log holds the command it was started with and the commands executed in it, an exec
// prints nothing, and the statistics are the container's limits with no use. A named container's id is the
// SHA-256 of its name, so a site's stored container record finds the container started under that name. With no
// registry behind it, a pull answers only for an image it already holds. Start: DockerEngineStandIn [port]
// (default: the port of DOCKER_HOST).
package standin.docker;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.json.JSONArray;
import org.json.JSONObject;

public class DockerEngineStandIn {
	static final String API_VERSION = "1.41";
	private static final String ZERO_TIME = "0001-01-01T00:00:00Z";

	static class Image {
		String id;
		List<String> tags = new ArrayList<>();
		long created;
		long size;
		JSONObject config = new JSONObject();
	}

	static class Ctr {
		String id, name, image, imageId, status = "created", startedAt = ZERO_TIME, finishedAt = ZERO_TIME;
		Instant created = Instant.now();
		JSONObject config, hostConfig;
		List<String> log = new ArrayList<>();
	}

	private final Map<String, Image> images = new LinkedHashMap<>();
	private final Map<String, Ctr> containers = new LinkedHashMap<>();
	private final Map<String, String[]> execs = new HashMap<>();
	private HttpServer server;

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : URI.create(System.getenv("DOCKER_HOST")).getPort();
		DockerEngineStandIn engine = new DockerEngineStandIn();
		engine.start(port);
		System.out.println("Docker engine stand-in listening on tcp://127.0.0.1:" + engine.getPort());
	}

	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public int getPort() { return server.getAddress().getPort(); }

	public void stop() { server.stop(0); }

	/** An Engine API error: the status and {"message": ...}, as the client and the command line read it. */
	static class EngineError extends RuntimeException {
		final int status;
		EngineError(int status, String message) { super(message); this.status = status; }
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			// Any /vX.Y/ prefix is accepted and dropped; the engine rejects a client version newer
			// than the one it supports.
			String path = ex.getRequestURI().getPath().replaceFirst("^/v[0-9.]+/", "/");
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			ex.getResponseHeaders().set("Api-Version", API_VERSION);
			ex.getResponseHeaders().set("OSType", "linux");
			route(ex, ex.getRequestMethod(), path, q);
		} catch (EngineError e) {
			send(ex, e.status, "application/json", new JSONObject().put("message", e.getMessage()).toString().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			send(ex, 500, "application/json", new JSONObject().put("message", String.valueOf(e)).toString().getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private void route(HttpExchange ex, String method, String path, Map<String, String> q) throws Exception {
		String[] p = path.replaceAll("^/+|/+$", "").split("/");
		if (path.equals("/_ping")) {
			send(ex, 200, "text/plain", "HEAD".equals(method) ? null : "OK".getBytes(StandardCharsets.US_ASCII));
		} else if (path.equals("/version")) {
			// The Version field holds a fixed word rather than an engine version number.
			json(ex, 200, new JSONObject().put("Version", "stand-in").put("ApiVersion", API_VERSION).put("MinAPIVersion", "1.12")
					.put("Os", "linux").put("Arch", System.getProperty("os.arch")));
		} else if (path.equals("/images/json")) {
			json(ex, 200, listImages());
		} else if (path.equals("/images/load") && "POST".equals(method)) {
			json(ex, 200, new JSONObject().put("stream", load(ex.getRequestBody())));
		} else if (path.equals("/images/create") && "POST".equals(method)) {
			json(ex, 200, new JSONObject().put("status", pull(q.get("fromImage"), q.get("tag"))));
		} else if (path.equals("/containers/json")) {
			json(ex, 200, listContainers(flag(q, "all")));
		} else if (path.equals("/containers/create") && "POST".equals(method)) {
			json(ex, 201, create(q.get("name"), new JSONObject(body(ex))));
		} else if (p[0].equals("containers") && p.length >= 2) {
			container(ex, method, p, q);
		} else if (p[0].equals("exec") && p.length == 3 && p[2].equals("start")) {
			String[] e = execs.get(p[1]);
			if (e == null) throw new EngineError(404, "No such exec instance: " + p[1]);
			send(ex, 200, "application/vnd.docker.raw-stream", new byte[0]);
		} else if (p[0].equals("exec") && p.length == 3 && p[2].equals("json")) {
			String[] e = execs.get(p[1]);
			if (e == null) throw new EngineError(404, "No such exec instance: " + p[1]);
			// An exec always reports finished with exit code 0, where the engine gives the exit
			// code of the command that ran.
			json(ex, 200, new JSONObject().put("ID", p[1]).put("ContainerID", e[0]).put("Running", false).put("ExitCode", 0));
		} else {
			throw new EngineError(404, "page not found");
		}
	}

	private void container(HttpExchange ex, String method, String[] p, Map<String, String> q) throws Exception {
		Ctr c = find(p[1]);
		String op = p.length > 2 ? p[2] : "";
		switch (method + " " + op) {
		case "GET json":
			json(ex, 200, inspect(c));
			break;
		case "POST start":
			synchronized (this) {
				if (c.status.equals("running")) { send(ex, 304, null, null); return; }
				c.status = "running";
				c.startedAt = Instant.now().toString();
				c.log.add(String.join(" ", strings(c.config.optJSONArray("Entrypoint"), c.config.optJSONArray("Cmd"))));
			}
			send(ex, 204, null, null);
			break;
		// The stop timeout is ignored and the state changes at once, where the engine signals the
		// process and may wait up to that timeout.
		case "POST stop":
			synchronized (this) {
				if (!c.status.equals("running")) { send(ex, 304, null, null); return; }
				c.status = "exited";
				c.finishedAt = Instant.now().toString();
				notifyAll();
			}
			send(ex, 204, null, null);
			break;
		case "POST wait": // as docker run calls it: the headers at once, the exit status once the container stops (or is removed)
			String cond = q.getOrDefault("condition", "not-running"), seen = c.finishedAt;
			ex.getResponseHeaders().set("Content-Type", "application/json");
			ex.sendResponseHeaders(200, 0);
			synchronized (this) {
				while (containers.containsKey(c.id) && (cond.equals("removed") || (cond.equals("next-exit") ? c.finishedAt.equals(seen) : c.status.equals("running"))))
					wait();
			}
			// The exit status is always 0, whereas the engine returns the exit code of the
			// container's process.
			try (OutputStream out = ex.getResponseBody()) { out.write(new JSONObject().put("StatusCode", 0).toString().getBytes(StandardCharsets.UTF_8)); }
			break;
		case "DELETE ":
			synchronized (this) {
				if (c.status.equals("running") && !flag(q, "force"))
					throw new EngineError(409, "cannot remove container \"/" + c.name + "\": container is running: stop the container before removing or force remove");
				containers.remove(c.id);
				notifyAll();
			}
			send(ex, 204, null, null);
			break;
		case "GET logs":
			List<String> lines;
			synchronized (this) { lines = new ArrayList<>(c.log); }
			String tail = q.getOrDefault("tail", "all");
			if (!tail.equals("all")) lines = lines.subList(Math.max(0, lines.size() - Integer.parseInt(tail)), lines.size());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Every line goes out as a stdout frame even when only stderr is asked for; follow,
			// since and timestamps are ignored.
			if (flag(q, "stdout") || flag(q, "stderr"))
				for (String line : lines) frame(out, line + "\n");
			send(ex, 200, "application/vnd.docker.raw-stream", out.toByteArray());
			break;
		case "GET stats":
			json(ex, 200, stats(c));
			break;
		case "POST exec":
			if (!c.status.equals("running")) throw new EngineError(409, "Container " + c.id + " is not running");
			JSONObject req = new JSONObject(body(ex));
			String execId = hex(UUID.randomUUID().toString());
			synchronized (this) {
				execs.put(execId, new String[] { c.id });
				c.log.add("exec: " + String.join(" ", strings(req.optJSONArray("Cmd"))));
			}
			json(ex, 201, new JSONObject().put("Id", execId));
			break;
		default:
			throw new EngineError(404, "page not found");
		}
	}

	/**
	 * The filters and all parameters are ignored here: every held image is listed.
	 */
	private synchronized JSONArray listImages() {
		JSONArray a = new JSONArray();
		for (Image i : images.values())
			a.put(new JSONObject().put("Id", i.id).put("ParentId", "").put("RepoTags", i.tags).put("RepoDigests", new JSONArray())
					.put("Created", i.created).put("Size", i.size).put("VirtualSize", i.size).put("SharedSize", -1)
					.put("Labels", new JSONObject()).put("Containers", -1));
		return a;
	}

	/** docker load: reads the archive's manifest.json and image config; answers the command line's "Loaded image" lines. */
	private String load(InputStream body) throws Exception {
		InputStream in = new BufferedInputStream(body);
		in.mark(2);
		boolean gz = in.read() == 0x1f && in.read() == 0x8b;
		in.reset();
		Map<String, byte[]> files = new HashMap<>();
		long size = 0;
		try (TarArchiveInputStream tar = new TarArchiveInputStream(gz ? new GZIPInputStream(in) : in)) {
			TarArchiveEntry e;
			while ((e = tar.getNextTarEntry()) != null) {
				if (e.isDirectory()) continue;
				// The size sums every file in the archive, manifest and configs included, and each
				// image of a multi-image archive gets the same total, unlike the engine's
				// per-image size.
				size += e.getSize();
				if (e.getName().endsWith(".json")) files.put(e.getName(), tar.readAllBytes());
			}
		}
		if (!files.containsKey("manifest.json")) throw new EngineError(500, "open manifest.json: no such file or directory");
		StringBuilder answer = new StringBuilder();
		for (Object o : new JSONArray(new String(files.get("manifest.json"), StandardCharsets.UTF_8))) {
			JSONObject m = (JSONObject) o;
			byte[] config = files.get(m.getString("Config"));
			if (config == null) throw new EngineError(500, "open " + m.getString("Config") + ": no such file or directory");
			Image img = new Image();
			img.id = "sha256:" + sha256(config);
			img.size = size;
			JSONObject cfg = new JSONObject(new String(config, StandardCharsets.UTF_8));
			if (cfg.optJSONObject("config") != null) img.config = cfg.getJSONObject("config");
			String created = cfg.optString("created", null);
			img.created = created == null ? Instant.now().getEpochSecond() : Instant.parse(created).getEpochSecond();
			synchronized (this) {
				Image old = images.get(img.id);
				if (old != null) img = old;
				images.put(img.id, img);
				for (Object t : m.optJSONArray("RepoTags") == null ? new JSONArray() : m.getJSONArray("RepoTags")) {
					for (Image other : images.values()) other.tags.remove(t);
					img.tags.add((String) t);
					answer.append("Loaded image: ").append(t).append('\n');
				}
			}
			if (m.optJSONArray("RepoTags") == null || m.getJSONArray("RepoTags").isEmpty()) answer.append("Loaded image ID: ").append(img.id).append('\n');
		}
		return answer.toString();
	}

	/** docker pull: no registry answers here, so only an image already held is "up to date". */
	private String pull(String name, String tag) {
		String ref = name.replaceFirst("^docker\\.io/(library/)?", "") + ":" + (tag == null || tag.isEmpty() ? "latest" : tag);
		if (findImage(ref) == null)
			throw new EngineError(404, "pull access denied for " + name + ": no registry is reachable from the Docker engine stand-in; load the image with docker load");
		return "Status: Image is up to date for " + ref;
	}

	private synchronized Image findImage(String ref) {
		String r = ref.startsWith("sha256:") ? ref : (ref.contains(":") || ref.matches("[0-9a-f]{12,64}") ? ref : ref + ":latest");
		for (Image i : images.values())
			if (i.tags.contains(r) || i.id.equals(r) || i.id.startsWith("sha256:" + r)) return i;
		return null;
	}

	private JSONObject create(String name, JSONObject config) {
		Image img = findImage(config.optString("Image"));
		if (img == null) throw new EngineError(404, "No such image: " + config.optString("Image"));
		Ctr c = new Ctr();
		// A nameless container gets "c" and 11 hex digits, where the engine generates an
		// adjective_surname name.
		c.name = name == null || name.isEmpty() ? "c" + hex(UUID.randomUUID().toString()).substring(0, 11) : name;
		c.id = sha256((name == null || name.isEmpty() ? UUID.randomUUID().toString() : name).getBytes(StandardCharsets.UTF_8));
		c.image = config.optString("Image");
		c.imageId = img.id;
		c.hostConfig = config.has("HostConfig") ? (JSONObject) config.remove("HostConfig") : new JSONObject();
		c.config = config;
		// Each of these fields is taken from the image only when the request leaves it null; the
		// engine instead merges Env, adding the image's variables that the request does not set.
		for (String k : new String[] { "Entrypoint", "Cmd", "Env", "WorkingDir" })
			if (config.isNull(k) && img.config.has(k)) config.put(k, img.config.get(k));
		if (!config.has("Hostname")) config.put("Hostname", c.id.substring(0, 12));
		synchronized (this) {
			for (Ctr o : containers.values())
				if (o.name.equals(c.name)) throw new EngineError(409, "Conflict. The container name \"/" + c.name + "\" is already in use by container \"" + o.id + "\".");
			containers.put(c.id, c);
		}
		return new JSONObject().put("Id", c.id).put("Warnings", new JSONArray());
	}

	/** A container by id, id prefix or name, as the engine resolves them. */
	private synchronized Ctr find(String ref) {
		String r = ref.startsWith("/") ? ref.substring(1) : ref;
		for (Ctr c : containers.values()) if (c.name.equals(r) || c.id.equals(r)) return c;
		// An ambiguous prefix returns the first match in creation order, where the engine refuses
		// it as ambiguous.
		for (Ctr c : containers.values()) if (r.length() >= 3 && c.id.startsWith(r)) return c;
		throw new EngineError(404, "No such container: " + ref);
	}

	private synchronized JSONArray listContainers(boolean all) {
		JSONArray a = new JSONArray();
		for (Ctr c : containers.values()) {
			if (!all && !c.status.equals("running")) continue;
			a.put(new JSONObject().put("Id", c.id).put("Names", new JSONArray().put("/" + c.name)).put("Image", c.image).put("ImageID", c.imageId)
					.put("Command", String.join(" ", strings(c.config.optJSONArray("Entrypoint"), c.config.optJSONArray("Cmd"))))
					.put("Created", c.created.getEpochSecond()).put("State", c.status).put("Status", statusText(c))
					.put("Ports", new JSONArray()).put("Labels", new JSONObject()).put("Mounts", new JSONArray()));
		}
		return a;
	}

	private static String statusText(Ctr c) {
		// The engine reports a duration such as "Up 5 minutes" and the real exit code; here the
		// raw timestamp and always 0 appear.
		if (c.status.equals("running")) return "Up since " + c.startedAt;
		if (c.status.equals("exited")) return "Exited (0) since " + c.finishedAt;
		return "Created";
	}

	private synchronized JSONObject inspect(Ctr c) {
		JSONArray cmd = c.config.optJSONArray("Cmd") == null ? new JSONArray() : c.config.getJSONArray("Cmd");
		JSONArray entry = c.config.optJSONArray("Entrypoint");
		String path = entry != null && !entry.isEmpty() ? entry.getString(0) : cmd.isEmpty() ? "" : cmd.getString(0);
		// Args is always empty, where the engine lists the arguments after Path; Pid and ExitCode
		// are always 0.
		return new JSONObject().put("Id", c.id).put("Created", c.created.toString()).put("Path", path).put("Args", new JSONArray())
				.put("Config", c.config).put("HostConfig", c.hostConfig).put("Image", c.imageId).put("Name", "/" + c.name)
				.put("State", new JSONObject().put("Status", c.status).put("Running", c.status.equals("running")).put("Paused", false)
						.put("Restarting", false).put("OOMKilled", false).put("Dead", false).put("Pid", 0).put("ExitCode", 0)
						.put("Error", "").put("StartedAt", c.startedAt).put("FinishedAt", c.finishedAt))
				.put("NetworkSettings", new JSONObject().put("Networks", new JSONObject()).put("Ports", new JSONObject()))
				.put("ResolvConfPath", "").put("HostnamePath", "").put("HostsPath", "").put("LogPath", "").put("Driver", "stand-in")
				.put("ProcessLabel", "").put("MountLabel", "").put("AppArmorProfile", "").put("RestartCount", 0)
				.put("ExecIDs", new JSONArray()).put("Mounts", new JSONArray());
	}

	/** One statistics sample: the container's memory limit (its host config, else none) and no use, as nothing runs in it. */
	private synchronized JSONObject stats(Ctr c) {
		// One sample is returned even when the stream parameter asks for a stream, which the
		// engine would send once a second.
		long limit = c.hostConfig.optLong("Memory", 0) > 0 ? c.hostConfig.optLong("Memory")
				: ((com.sun.management.OperatingSystemMXBean) java.lang.management.ManagementFactory.getOperatingSystemMXBean()).getTotalMemorySize();
		int cpus = Runtime.getRuntime().availableProcessors();
		JSONObject mem = new JSONObject();
		for (String k : new String[] { "active_file", "inactive_file", "cache", "active_anon", "inactive_anon", "mapped_file", "pgmajfault",
				"pgpgin", "pgpgout", "pgfault", "rss", "rss_huge", "unevictable", "writeback" }) {
			mem.put(k, 0).put("total_" + k, 0);
		}
		mem.put("hierarchical_memory_limit", limit);
		JSONArray perCpu = new JSONArray();
		for (int i = 0; i < cpus; i++) perCpu.put(0);
		long system = System.nanoTime();
		JSONObject cpu = new JSONObject().put("cpu_usage", new JSONObject().put("total_usage", 0).put("percpu_usage", perCpu)
				.put("usage_in_kernelmode", 0).put("usage_in_usermode", 0)).put("system_cpu_usage", system).put("online_cpus", cpus)
				.put("throttling_data", new JSONObject().put("periods", 0).put("throttled_periods", 0).put("throttled_time", 0));
		JSONObject blk = new JSONObject();
		for (String k : new String[] { "io_service_bytes_recursive", "io_serviced_recursive", "io_queue_recursive", "io_service_time_recursive",
				"io_wait_time_recursive", "io_merged_recursive", "io_time_recursive", "sectors_recursive" }) blk.put(k, new JSONArray());
		String now = Instant.now().toString();
		return new JSONObject().put("id", c.id).put("name", "/" + c.name).put("read", now).put("preread", now)
				.put("cpu_stats", cpu).put("precpu_stats", new JSONObject(cpu.toString()))
				.put("memory_stats", new JSONObject().put("usage", 0).put("max_usage", 0).put("failcnt", 0).put("limit", limit).put("stats", mem))
				.put("blkio_stats", blk).put("networks", new JSONObject());
	}

	private static List<String> strings(JSONArray... arrays) {
		List<String> l = new ArrayList<>();
		for (JSONArray a : arrays) if (a != null) for (Object o : a) l.add(String.valueOf(o));
		return l;
	}

	/** One frame of the engine's multiplexed stream: stdout (1), three zero bytes, the big-endian length. */
	private static void frame(ByteArrayOutputStream out, String s) {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		out.writeBytes(ByteBuffer.allocate(8).put((byte) 1).put(new byte[3]).putInt(b.length).array());
		out.writeBytes(b);
	}

	static String sha256(byte[] b) {
		try {
			StringBuilder s = new StringBuilder();
			for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) s.append(String.format("%02x", x));
			return s.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(String uuid) { return sha256(uuid.getBytes(StandardCharsets.UTF_8)); }

	private static String body(HttpExchange ex) throws IOException {
		String b = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		return b.isBlank() ? "{}" : b;
	}

	private static void json(HttpExchange ex, int status, Object body) throws IOException {
		send(ex, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		if (type != null) ex.getResponseHeaders().set("Content-Type", type);
		boolean empty = body == null || status == 204 || status == 304;
		ex.sendResponseHeaders(status, empty ? -1 : body.length == 0 ? -1 : body.length);
		if (!empty && body.length > 0) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
	}

	/**
	 * Only "1" and "true" count as set; the engine treats any value other than empty, "0", "no",
	 * "false" or "none" as true.
	 */
	private static boolean flag(Map<String, String> q, String name) { return "1".equals(q.get(name)) || "true".equals(q.get(name)); }

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw == null) return q;
		for (String kv : raw.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
			else if (!kv.isEmpty()) q.put(kv, "");
		}
		return q;
	}
}
