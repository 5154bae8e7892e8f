// Stand-in for the hosts the backup/restore tool reaches: the portal, server and data-store admin APIs (token
// service, federated servers, data stores, data-store backup/restore) and an S3/Azure-Blob-like object store
// (PUT/GET of objects under /objects/). The topology comes from a site JSON (default: webgisdr/site.json on the
// class path), where ${base} stands for this host's base URL. Start: AdminApiStandIn <port> [site.json].
package standin.webgis;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdminApiStandIn {
    private final HttpServer server;
    private final JSONObject site;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Path objects;
    private final java.util.List<String> calls = new java.util.concurrent.CopyOnWriteArrayList<String>();

    public AdminApiStandIn(int port, String siteJson) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        site = new JSONObject(siteJson.replace("${base}", "http://127.0.0.1:" + server.getAddress().getPort()));
        objects = Files.createTempDirectory("objectstore");
        server.createContext("/", this::handle);
    }

    public static String defaultSite() throws IOException {
        try (InputStream in = AdminApiStandIn.class.getResourceAsStream("/webgisdr/site.json")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The method and path of every request served, in order. */
    public java.util.List<String> calls() {
        return calls;
    }

    public AdminApiStandIn start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        String json = args.length > 1 ? new String(Files.readAllBytes(new File(args[1]).toPath()), StandardCharsets.UTF_8) : defaultSite();
        AdminApiStandIn host = new AdminApiStandIn(Integer.parseInt(args[0]), json).start();
        System.out.println("Admin API stand-in at " + host.baseUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        calls.add(exchange.getRequestMethod() + " " + path);
        try {
            if (path.startsWith("/objects/")) {
                objectStore(exchange, path);
            } else if (!"POST".equals(exchange.getRequestMethod())) {
                // Every request outside /objects/ that is not a POST gets {"status":"success"}
                // whatever its path, unlike the real admin APIs, which answer a GET with the
                // resource asked for.
                reply(exchange, 200, new JSONObject().put("status", "success"));
            } else {
                reply(exchange, 200, post(path, form(exchange), exchange.getRequestHeaders().getFirst("X-Esri-Authorization")));
            }
        } catch (Exception e) {
            reply(exchange, 500, new JSONObject().put("error", new JSONObject().put("code", 500).put("message", String.valueOf(e))));
        }
    }

    private JSONObject post(String path, Map<String, String> form, String auth) throws IOException {
        JSONObject portal = site.getJSONObject("portal");
        if (path.endsWith("/generateToken")) {
            if (portal.getString("username").equals(form.get("username")) && portal.getString("password").equals(form.get("password"))) {
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                return new JSONObject().put("token", token).put("expires", System.currentTimeMillis() + 60000L * Long.parseLong(form.getOrDefault("expiration", "60")));
            }
            return error(400, "Unable to generate token. Invalid username or password.");
        }
        // Only the authorization header read in handle counts, with a leading "Bearer " removed,
        // so a token sent as a token form field is refused with 498. An issued token also stays
        // valid until stop, even after the expires time it was given. The real admin APIs take the
        // token parameter as well, and they reject expired tokens.
        if (auth == null || !tokens.contains(auth.replace("Bearer ", ""))) {
            return error(498, "Invalid token.");
        }
        JSONArray servers = portal.optJSONArray("servers");
        if (path.endsWith("/federation/servers")) {
            JSONArray list = new JSONArray();
            for (int i = 0; servers != null && i < servers.length(); i++) {
                JSONObject entry = new JSONObject(servers.getJSONObject(i).toString());
                entry.remove("dataStores");
                list.put(entry);
            }
            return new JSONObject().put("servers", list);
        }
        if (path.endsWith("/data/dataStores")) {
            for (int i = 0; servers != null && i < servers.length(); i++) {
                if (path.equals(servers.getJSONObject(i).getString("adminURL").replace(baseUrl(), "") + "/data/dataStores")) {
                    return new JSONObject().put("dataStores", servers.getJSONObject(i).optJSONArray("dataStores"));
                }
            }
            return new JSONObject().put("dataStores", new JSONArray());
        }
        if (path.endsWith("/backup") || path.endsWith("/restore")) {
            // a data-store machine: a backup writes a snapshot file into the folder, a restore reads it back
            File folder = new File(form.getOrDefault("backupLoc", ""));
            File snapshot = new File(folder, "snapshot.json");
            if (path.endsWith("/backup")) {
                folder.mkdirs();
                Files.write(snapshot.toPath(), new JSONObject(form).toString().getBytes(StandardCharsets.UTF_8));
            } else if (!snapshot.isFile()) {
                return new JSONObject().put("status", "failure").put("messages", new JSONArray().put("No snapshot in " + folder));
            }
            return new JSONObject().put("status", "success").put("location", folder.getPath());
        }
        return error(404, "Not found: " + path);
    }

    private void objectStore(HttpExchange exchange, String path) throws IOException {
        Path file = objects.resolve(path.substring("/objects/".length())).normalize();
        if (!file.startsWith(objects)) {
            reply(exchange, 400, error(400, "Bad key"));
        } else if ("PUT".equals(exchange.getRequestMethod())) {
            Files.createDirectories(file.getParent());
            try (InputStream in = exchange.getRequestBody()) {
                Files.write(file, in.readAllBytes());
            }
            reply(exchange, 201, new JSONObject().put("status", "success"));
        } else if (Files.isRegularFile(file)) {
            byte[] data = Files.readAllBytes(file);
            exchange.sendResponseHeaders(200, data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        } else {
            reply(exchange, 404, error(404, "No object " + path));
        }
    }

    private static JSONObject error(int code, String message) {
        return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message));
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void reply(HttpExchange exchange, int status, JSONObject json) throws IOException {
        byte[] data = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }
}
