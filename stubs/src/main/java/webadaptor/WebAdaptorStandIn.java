// Stand-in for the web adaptor web app (a host program, not in this repository) that the registration tool of
// part 005 (RegisterWA) talks to. A small HTTPS server on this machine:
//   GET  <context>/webadaptor          configuration page (lists the registrations made so far)
//   GET  <context>/webadaptor/server   form page whose encryptFormData('<exponent>','','<modulus>') call carries
//                                      this host's RSA public key (hex)
//   POST <context>/webadaptor/server   registration of a server-type component; fields RSA-encrypted (hex),
//                                      decrypted here with the private key
//   POST <context>/webadaptor/portal   registration of a portal; plain fields
//   GET  any path without "webadaptor" the component's site, answering the tool's URL probe
// Settings (system properties): wa.port (default 8443), wa.context (default /arcgis),
// wa.keystore / wa.storepass (PKCS12 key store for TLS; if unset, keytool makes a self-signed one in a temp dir).
package webadaptor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.crypto.Cipher;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WebAdaptorStandIn {

    private final KeyPair keyPair;
    private final String context;
    private final List<String> registrations = new ArrayList<>();
    private HttpsServer server;

    public WebAdaptorStandIn(String context) throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        this.keyPair = kpg.generateKeyPair();
        this.context = context;
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("wa.port", 8443);
        WebAdaptorStandIn wa = new WebAdaptorStandIn(System.getProperty("wa.context", "/arcgis"));
        wa.start(port);
        System.out.println("Web adaptor stand-in at https://127.0.0.1:" + wa.getPort() + wa.context + "/webadaptor");
    }

    public void start(int port) throws Exception {
        server = HttpsServer.create(new InetSocketAddress(port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<String> getRegistrations() {
        return new ArrayList<>(registrations);
    }

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            String wa = context + "/webadaptor";
            boolean post = "POST".equalsIgnoreCase(ex.getRequestMethod());
            if (!path.contains("webadaptor")) {
                send(ex, 200, "<html><body>Site at " + path + "</body></html>");
            } else if (path.equals(wa) || path.equals(wa + "/")) {
                send(ex, 200, "<html><body><h1>Web Adaptor</h1><ul>" + listItems() + "</ul></body></html>");
            } else if (path.equals(wa + "/server") && !post) {
                RSAPublicKey pub = (RSAPublicKey) keyPair.getPublic();
                send(ex, 200, "<html><body><form method=\"post\" onsubmit=\"return encryptFormData('"
                        + pub.getPublicExponent().toString(16) + "','','" + pub.getModulus().toString(16)
                        + "');\"><input name=\"SiteURL\"/></form></body></html>");
            } else if (path.equals(wa + "/portal") && !post) {
                send(ex, 200, "<html><body><form method=\"post\"><input name=\"PortalURL\"/></form></body></html>");
            } else if (path.equals(wa + "/server") || path.equals(wa + "/portal")) {
                Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                boolean portal = path.endsWith("/portal");
                boolean encrypted = "true".equals(form.get("encrypted"));
                String siteUrl = field(form, portal ? "PortalURL" : "SiteURL", encrypted);
                String user = field(form, "UserName", encrypted);
                String password = field(form, "Password", encrypted);
                // Only the presence of the three fields is checked. The site URL is never
                // contacted and the credentials are never verified, so any values register. The
                // registrations live in memory until the process ends, unlike a real web adaptor,
                // whose registration only succeeds when the site accepts the credentials.
                if (siteUrl == null || user == null || password == null) {
                    send(ex, 200, "<html><body><p class=\"errorLabel\">Site URL, user name and password are required.</p></body></html>");
                    return;
                }
                String entry = portal
                        ? "portal " + siteUrl + " user=" + user + " reindex=" + form.get("reindex")
                        : field(form, "Component", encrypted) + " " + siteUrl + " user=" + user
                          + " enableAdminAccess=" + field(form, "enableAdminAccess", encrypted);
                synchronized (this) {
                    registrations.add(entry);
                }
                System.out.println("Registered: " + entry);
                send(ex, 200, "<html><body><p>Configured " + entry + "</p></body></html>");
            } else {
                send(ex, 404, "<html><body>Not found: " + path + "</body></html>");
            }
        } catch (Exception e) {
            try {
                send(ex, 200, "<html><body><p class=\"errorLabel\">" + e + "</p></body></html>");
            } catch (Exception ignored) {
            }
        }
    }

    private synchronized String listItems() {
        StringBuilder sb = new StringBuilder();
        for (String r : registrations) {
            sb.append("<li>").append(r).append("</li>");
        }
        return sb.toString();
    }

    private String field(Map<String, String> form, String name, boolean encrypted) throws Exception {
        String v = form.get(name);
        if (v == null || !encrypted) {
            return v;
        }
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
        byte[] bytes = new BigInteger(v, 16).toByteArray();
        int len = ((RSAPublicKey) keyPair.getPublic()).getModulus().bitLength() / 8;
        byte[] block = new byte[len];
        int n = Math.min(bytes.length, len);
        System.arraycopy(bytes, bytes.length - n, block, len - n, n);
        return new String(cipher.doFinal(block), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void send(HttpExchange ex, int status, String html) throws Exception {
        byte[] body = html.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static SSLContext sslContext() throws Exception {
        String store = System.getProperty("wa.keystore");
        String pass = System.getProperty("wa.storepass", "changeit");
        if (store == null) {
            File dir = Files.createTempDirectory("wa-standin").toFile();
            store = new File(dir, "wa.p12").getPath();
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "wa", "-keyalg", "RSA", "-keysize", "2048",
                    "-dname", "CN=localhost", "-validity", "30", "-storetype", "PKCS12", "-keystore", store,
                    "-storepass", pass, "-keypass", pass).redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            if (p.waitFor() != 0) {
                throw new IllegalStateException("keytool could not create " + store);
            }
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            ks.load(in, pass.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }
}
