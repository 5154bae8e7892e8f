/*
 * Runs the REST web app from its source webapp directory and its web.xml in an embedded Jetty
 * server on a free port, and drives it over HTTP with the JDK client. start() builds the server
 * once and sets the static base URL, which every helper puts in front of its path. get, bytes and
 * json share request and one client, and cookie and adminToken read tokens out of Set-Cookie
 * headers. The tests cover info, login and logout, admin operations, item info, uploads, ranged
 * downloads and interceptors loaded at runtime. Every test class shares the one server and its
 * site state, so tests that change a setting put it back.
 */
package com.esri.arcgis.rest.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.discovery.admin.interceptor.InterceptorConfig;
import com.esri.arcgis.discovery.admin.interceptor.ServerInterceptorLogger;
import com.esri.arcgis.discovery.admin.services.webhooks.WebhooksAdminServlet;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.RSACrypto;
import com.esri.arcgis.enterprise.interceptor.IInterceptorRequest;
import com.esri.arcgis.enterprise.interceptor.IInterceptorResponse;
import com.esri.arcgis.enterprise.interceptor.server.IServerServicesInterceptor;
import com.esri.arcgis.enterprise.interceptor.server.IServerServicesInterceptorChain;
import com.esri.arcgis.enterprise.interceptor.server.IServerServicesInterceptorHelper;
import com.esri.arcgis.rest.handler.root.security.SecurityContext;

import java.math.BigInteger;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.spec.RSAPublicKeySpec;
import java.util.HexFormat;
import java.util.Map;
import java.util.stream.Collectors;

import javax.crypto.Cipher;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.ee10.webapp.WebAppContext;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.Server;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The REST web app as deployed: the real web.xml in an embedded Jetty (ee10), requests over HTTP,
 * against the sample site of stubs/ (folder Samples, users admin and viewer).
 */
public class RestAppTest {

  /**
   * Null until the first start(); that check lets later calls from other test classes reuse the
   * running server.
   */
  static Server server;
  /**
   * Set by start() from the port Jetty actually bound, so no helper can be used before start() has
   * run.
   */
  public static String base;
  /**
   * A default client keeps no cookies and does not follow redirects, so tests see 302 answers
   * directly and must pass cookies as explicit headers.
   */
  public static final HttpClient http = HttpClient.newHttpClient();
  /**
   * Path of the sample map service that several tests use, relative to base.
   */
  static final String MAP = "/services/Samples/WorldCities/MapServer";

  /** Starts the app once for all test classes of the run (other REST tests call this too). */
  @BeforeAll
  public static synchronized void start() throws Exception {
    if (server != null)
      return;
    // Port 0 asks the operating system for any free port; the real port is read back after start.
    server = new Server(0);
    WebAppContext ctx = new WebAppContext();
    ctx.setContextPath("/arcgis/rest");
    ctx.setBaseResourceAsString("src/main/webapp");
    ctx.setDescriptor("src/main/webapp/WEB-INF/web.xml");
    // Parent-first loading makes the app use the classes on the test class path, so the app and
    // this test share static state such as the security context that encrypt reads.
    ctx.setParentLoaderPriority(true);
    // A failure while the app starts up is thrown from server.start(), so the run stops at once
    // instead of testing a context that never came up.
    ctx.setThrowUnavailableOnStartupException(true);
    // the views' JSP engine (a jakarta one of its own, beside part 009's javax Jasper) as the container's "jsp" servlet
    Path jsp = Files.writeString(Files.createTempFile("jsp", ".xml"), "<web-app xmlns=\"https://jakarta.ee/xml/ns/jakartaee\" version=\"6.0\">"
        + "<servlet><servlet-name>jsp</servlet-name><servlet-class>org.glassfish.wasp.servlet.JspServlet</servlet-class>"
        + "<init-param><param-name>classpath</param-name><param-value>" // what the pages compile against
        + System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")) + "</param-value></init-param></servlet></web-app>");
    // An override descriptor is applied after web.xml, so its servlet named jsp takes that name's
    // place. Its classpath init-param, which the pages compile against, prefers the surefire test
    // class path when the build sets one and falls back to java.class.path.
    ctx.addOverrideDescriptor(jsp.toString());
    // the server's own admin API, which the webhooks proxy calls (its stand-in, as the README's start command serves it)
    ServletContextHandler admin = new ServletContextHandler("/arcgis/admin");
    admin.addServlet(new ServletHolder(new WebhooksAdminServlet()), "/services/*");
    // The collection routes each request by context path, either to the REST app or to the admin
    // handler.
    server.setHandler(new ContextHandlerCollection(ctx, admin));
    server.start();
    base = "http://localhost:" + server.getURI().getPort() + "/arcgis/rest";
  }

  /**
   * Sends a GET for base plus path and returns the body as text; the status is left for the caller
   * to check.
   */
  public static HttpResponse<String> get(String path, String... headers) throws Exception {
    return http.send(request(path, headers), HttpResponse.BodyHandlers.ofString());
  }

  /** A GET answered as raw bytes (images, tiles, zips, gzipped resources). */
  public static HttpResponse<byte[]> bytes(String path, String... headers) throws Exception {
    return http.send(request(path, headers), HttpResponse.BodyHandlers.ofByteArray());
  }

  /**
   * Headers come as name, value pairs; the loop stops at the last complete pair, so a trailing
   * name without a value is dropped. For example, ("Range", "bytes=10-15") adds one header.
   */
  static HttpRequest request(String path, String... headers) {
    HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + path));
    for (int i = 0; i + 1 < headers.length; i += 2)
      b.header(headers[i], headers[i + 1]);
    return b.build();
  }

  /**
   * Fails with the body as the message unless the status is 200, then parses the body; error
   * answers that arrive with status 200 are read from the error member of the result.
   */
  public static JSONObject json(String path, String... headers) throws Exception {
    HttpResponse<String> res = get(path, headers);
    assertEquals(200, res.statusCode(), res.body());
    return new JSONObject(res.body());
  }

  public static HttpResponse<String> post(String path, Map<String, String> form) throws Exception {
    // Only the values are URL-encoded; keys are used as written, which works for the plain names
    // the tests pass.
    String body = form.entrySet().stream()
        .map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
        .collect(Collectors.joining("&"));
    return http.send(HttpRequest.newBuilder(URI.create(base + path))
        .header("Content-Type", "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
  }

  /**
   * Takes the first Set-Cookie with that name and a non-empty value, and returns the text before
   * its first semicolon. For example, "agstoken=abc; Path=/" yields "abc". Deletion cookies of the
   * form "agstoken=;..." are skipped, and null means no such cookie was set.
   */
  public static String cookie(HttpResponse<?> res, String name) {
    return res.headers().allValues("Set-Cookie").stream().filter(c -> c.startsWith(name + "=") && !c.startsWith(name + "=;"))
        .map(c -> c.substring(name.length() + 1, c.indexOf(';'))).findFirst().orElse(null);
  }

  /**
   * Logs in to the admin API with the sample admin account and returns the agsadmin cookie value;
   * this is null if the login is refused.
   */
  public static String adminToken() throws Exception {
    return cookie(post("/admin/login?f=json", Map.of("username", "admin", "password", "admin123")), "agsadmin");
  }

  /** The login page encrypts the password with the site's public key, as the browser does. */
  public static String encrypt(String password) throws Exception {
    // Reads the key pair's public part from the security context; modulus and exponent are hex
    // strings, hence radix 16 for both.
    RSACrypto rsa = SecurityContext.getSecurityContext().getRSACrypto();
    RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(rsa.getModulus(), 16), new BigInteger(rsa.getPublicE(), 16));
    // PKCS#1 v1.5 padding adds randomness, so encrypting the same password twice gives different
    // ciphertexts that the server still accepts.
    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(spec));
    // The ciphertext is sent as lowercase hex, the form the login handler decodes.
    return HexFormat.of().formatHex(cipher.doFinal(password.getBytes(StandardCharsets.UTF_8)));
  }

  @Test
  void infoAnswersVersionAndAuthInfo() throws Exception {
    JSONObject info = json("/info?f=json");
    assertEquals(12.0, info.getDouble("currentVersion"));
    assertTrue(info.getJSONObject("authInfo").getBoolean("isTokenBasedSecurity"));
    assertTrue(info.getJSONObject("authInfo").getString("tokenServicesUrl").endsWith("/arcgis/tokens/"));
  }

  /** With HTTPS on its own port, a request on another HTTP port keeps its reachable token URL. */
  @Test
  void infoTokenUrlStaysOnTheRequestsPortWhenHttpsIsConfigured() throws Exception {
    // The app reads this property while it handles the request; it is cleared in finally so later
    // tests run without an HTTPS port.
    System.setProperty("arcgis.https.port", "6443");
    try {
      // The expected token URL is base with /rest replaced by /tokens/, which keeps this test's
      // HTTP port.
      assertEquals(base.replace("/rest", "/tokens/"), json("/info?f=json").getJSONObject("authInfo").getString("tokenServicesUrl"));
    } finally {
      System.clearProperty("arcgis.https.port");
    }
  }

  @Test
  void healthCheckEndsInLicenceErrorAndServicePropertiesAnswer() throws Exception {
    // The healthcheck answers with status 200 and an error member whose code is 404 and whose
    // message mentions the licence.
    JSONObject error = json("/info/healthcheck?f=json").getJSONObject("error");
    assertEquals(404, error.getInt("code"));
    assertTrue(error.getString("message").contains("license"), error.toString());
    assertEquals("MapServer", json("/info/serviceproperties/mapserver?f=json").getString("serviceType"));
    assertTrue(json("/info/serviceproperties?f=json").has("featureserver"));
  }

  @Test
  void browserLoginSetsTokenCookieThatOpensSecuredService() throws Exception {
    // A secured service without a token answers error code 499; with an unknown token it answers
    // 498.
    assertEquals(499, json("/services/SecureMap/MapServer?f=json").getJSONObject("error").getInt("code"));
    assertEquals(498, json("/services/SecureMap/MapServer?f=json&token=bad").getJSONObject("error").getInt("code"));

    // The redirect must point back into this app for a cookie to be issued, as the foreign
    // redirect further down shows.
    HttpResponse<String> res = post("/login", Map.of("username", "viewer", "password", encrypt("viewer123"),
        "redirect", base + "/services"));
    // Because the client does not follow redirects, the 302 and its Set-Cookie headers are visible
    // here.
    assertEquals(302, res.statusCode());
    String token = cookie(res, "agstoken");
    assertTrue(token != null, res.headers().toString());
    // The first cookie must carry the request's host as its domain.
    assertTrue(res.headers().allValues("Set-Cookie").get(0).contains("Domain=localhost;"), res.headers().toString());
    JSONObject service = json("/services/SecureMap/MapServer?f=json&token=" + token);
    assertFalse(service.has("error"), service.toString());
    // The /self resource resolves the token back to the user who logged in.
    assertEquals("viewer", json("/self?f=json&token=" + token).getJSONObject("user").getString("username"));

    HttpResponse<String> wrong = post("/login", Map.of("username", "viewer", "password", encrypt("nope")));
    assertEquals(null, cookie(wrong, "agstoken"));
    HttpResponse<String> foreign = post("/login", Map.of("username", "viewer", "password", encrypt("viewer123"),
        "redirect", "http://elsewhere.example/x"));
    assertEquals(null, cookie(foreign, "agstoken"));
  }

  @Test
  void logoutsDeleteTokenCookies() throws Exception {
    HttpResponse<String> res = get("/logout");
    // Logout clears the browser token with an empty value and Max-Age=0; the admin logout does the
    // same for agsadmin and also answers 200.
    assertTrue(res.headers().allValues("Set-Cookie").stream().anyMatch(c -> c.startsWith("agstoken=;") && c.contains("Max-Age=0")));
    HttpResponse<String> admin = get("/admin/logout?f=json");
    assertEquals(200, admin.statusCode());
    assertTrue(admin.headers().allValues("Set-Cookie").stream().anyMatch(c -> c.startsWith("agsadmin=;") && c.contains("Max-Age=0")));
  }

  @Test
  void adminLoginTokenOpensAdminAndWrongPasswordIsRefused() throws Exception {
    assertEquals(null, cookie(post("/admin/login?f=json", Map.of("username", "admin", "password", "wrong")), "agsadmin"));
    // A non-admin account still gets an admin cookie, but that token is refused with 498 on an
    // admin resource.
    String viewerToken = cookie(post("/admin/login?f=json", Map.of("username", "viewer", "password", "viewer123")), "agsadmin");
    // The webhooks endpoint returns its code at the top level of the JSON rather than under error.
    assertEquals(498, json("/admin/services/Samples/WorldCities/MapServer/webhooks?f=json&token=" + viewerToken).getInt("code"));
    assertEquals(499, json("/admin/reinitialize?f=json").getJSONObject("error").getInt("code"));
    // a stale admin cookie is refused and deleted
    HttpResponse<String> stale = get("/admin/reinitialize?f=json", "Cookie", "agsadmin=stale");
    assertEquals(498, new JSONObject(stale.body()).getJSONObject("error").getInt("code"));
    assertTrue(stale.headers().allValues("Set-Cookie").stream().anyMatch(c -> c.startsWith("agsadmin=;") && c.contains("Max-Age=0")));
    assertEquals(499, json("/admin/services/Samples/WorldCities/MapServer/webhooks?f=json").getInt("code"));

    String token = adminToken();
    // The admin root with f=json answers an empty JSON object.
    assertEquals("{}", get("/admin?f=json&token=" + token).body());
    assertTrue(json("/admin/cache/clear?f=json&token=" + token).getBoolean("success"));
    assertTrue(json("/admin/cache/clear?f=json&folderName=Samples&serviceName=WorldCities&serviceType=MapServer&token=" + token)
        .getBoolean("success"));
    assertTrue(json("/admin/reinitialize?f=json&token=" + token).getBoolean("success"));
    assertTrue(json("/admin/servicesdirectory/disable?f=json&token=" + token).getBoolean("success"));
    assertTrue(json("/admin/servicesdirectory/enable?f=json&token=" + token).getBoolean("success"));
    assertTrue(json("/admin/interceptor/cleanRegisteredEnterpriseInterceptors?f=json&token=" + token).getBoolean("success"));
    assertEquals("INFO", json("/admin/properties?f=json&token=" + token).getString("logLevel"));
    // Properties are updated through a form post that carries a JSON string; the post after the
    // check puts INFO back so later tests see the default level.
    assertTrue(new JSONObject(post("/admin/properties/update?f=json&token=" + token,
        Map.of("properties", "{\"logLevel\":\"FINE\"}")).body()).getBoolean("success"));
    assertEquals("FINE", json("/admin/properties?f=json&token=" + token).getString("logLevel"));
    post("/admin/properties/update?f=json&token=" + token, Map.of("properties", "{\"logLevel\":\"INFO\"}"));
    // Only the status is checked for getEdits, not its content.
    assertEquals(200, get("/admin/services/getEdits?f=json&token=" + token).statusCode());
    // the proxy reaches the admin API at /arcgis/admin/services/Samples/WorldCities.MapServer/webhooks
    assertTrue(json("/admin/services/Samples/WorldCities/MapServer/webhooks?f=json&token=" + token).has("webhooks"));
  }

  @Test
  void catalogEndsInLicenceErrorAndHelpRedirects() throws Exception {
    JSONObject error = json("/services?f=json").getJSONObject("error");
    assertTrue(error.getString("message").contains("LICENSE"), error.toString());
    HttpResponse<String> help = get(MAP + "/export?f=help");
    assertEquals(302, help.statusCode());
    assertTrue(help.headers().firstValue("Location").orElse("").contains("/sdk/rest/"));
  }

  @Test
  void serviceInfoStatusThumbnailAndMetadataComeFromTheSite() throws Exception {
    HttpResponse<String> item = get(MAP + "/info/iteminfo?f=json");
    assertEquals("World Cities", new JSONObject(item.body()).getString("title"));
    String etag = item.headers().firstValue("ETag").orElseThrow();
    assertEquals(304, get(MAP + "/info/iteminfo?f=json", "If-None-Match", etag).statusCode());
    assertEquals("STARTED", json(MAP + "/status?f=json").getString("realTimeState"));
    HttpResponse<String> thumb = get(MAP + "/info/thumbnail");
    assertEquals("image/png", thumb.headers().firstValue("Content-Type").orElse(""));
    String fgdc = get(MAP + "/info/metadata?format=fgdc").body();
    assertTrue(fgdc.contains("<title>World Cities</title>"), fgdc);
    String html = get(MAP + "/info/metadata?format=iso19139&output=html").body();
    assertTrue(html.contains("<h1>World Cities</h1>"), html);
    assertTrue(json(MAP + "/0/iteminfo?f=json").has("title"));
    assertEquals("image/png", get(MAP + "/0/thumbnail").headers().firstValue("Content-Type").orElse(""));
    assertEquals(404, json(MAP + "/1/iteminfo?f=json").getJSONObject("error").getInt("code"));
  }

  @Test
  void uploadedItemIsListedAndDeleted() throws Exception {
    // The nanoTime suffix keeps the boundary from appearing inside the part contents.
    String boundary = "----b" + System.nanoTime();
    // A hand-built multipart body with a form field and a file part; the file text "hello uploads"
    // is 13 bytes, which the size assertion checks.
    String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"f\"\r\n\r\njson\r\n"
        + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"notes.txt\"\r\n"
        + "Content-Type: text/plain\r\n\r\nhello uploads\r\n--" + boundary + "--\r\n";
    HttpResponse<String> res = http.send(HttpRequest.newBuilder(URI.create(base + MAP + "/uploads/upload"))
        .header("Content-Type", "multipart/form-data; boundary=" + boundary)
        .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    JSONObject item = new JSONObject(res.body()).getJSONObject("item");
    assertEquals(13, item.getLong("size"));
    String id = item.getString("itemID");
    assertEquals("notes.txt", json(MAP + "/uploads/" + id + "?f=json").getString("itemName"));
    assertTrue(json(MAP + "/uploads/info?f=json").has("maxUploadFileSize"));
    assertTrue(new JSONObject(post(MAP + "/uploads/deleteItems?f=json", Map.of("itemIds", id)).body()).getBoolean("success"));
    // After deletion, looking up the item answers without an itemID.
    assertFalse(json(MAP + "/uploads/" + id + "?f=json").has("itemID"));

    // Registering an item named big.exe is refused with 403, and a registration without itemName
    // is refused with 400.
    JSONObject registered = new JSONObject(post(MAP + "/uploads/register?f=json", Map.of("itemName", "big.exe")).body());
    assertEquals(403, registered.getJSONObject("error").getInt("code"));
    JSONObject unnamed = new JSONObject(post(MAP + "/uploads/register?f=json", Map.of("description", "x")).body());
    assertEquals(400, unnamed.getJSONObject("error").getInt("code"));
  }

  @Test
  void badJobIdIsAnInvalidUrl() throws Exception {
    // %24 decodes to $, and a job id containing it is answered with error code 400.
    assertEquals(400, json("/services/Samples/Buffer/GPServer/jobs/bad%24id?f=json").getJSONObject("error").getInt("code"));
  }

  @Test
  void directoryFileIsServedByRange() throws Exception {
    // HTTP ranges are inclusive: bytes 10-15 gives six bytes and a 206 with a Content-Range over
    // the 37-byte file. bytes=-5 gives the last five bytes, and a start past the end gives 416.
    HttpResponse<String> part = get("/directories/arcgisoutput/sample.txt", "Range", "bytes=10-15");
    assertEquals(206, part.statusCode());
    assertEquals("abcdef", part.body());
    assertEquals("bytes 10-15/37", part.headers().firstValue("Content-Range").orElse(""));
    assertEquals("wxyz\n", get("/directories/arcgisoutput/sample.txt", "Range", "bytes=-5").body());
    assertEquals(416, json("/directories/arcgisoutput/sample.txt?f=json", "Range", "bytes=50-60").getJSONObject("error").getInt("code"));
    assertEquals(37, get("/directories/arcgisoutput/sample.txt").body().length());
    // the name as registered, in any case and with surrounding spaces
    assertEquals(37, get("/directories/ArcGISOutput%20/sample.txt").body().length());
  }

  /** An enterprise interceptor as a plug-in jar would bring it: marks the responses it sees. */
  public static class MarkingInterceptor implements IServerServicesInterceptor {
    /**
     * Volatile because cleanup runs on a server thread while the test thread reads the flag.
     */
    static volatile boolean cleaned;

    /**
     * Nothing to set up; the interceptor keeps no configuration.
     */
    public void init(InterceptorConfig config, IServerServicesInterceptorHelper helper, ServerInterceptorLogger logger) {
    }

    public void intercept(IInterceptorRequest request, IInterceptorResponse response, IServerServicesInterceptorChain chain)
        throws java.io.IOException, jakarta.servlet.ServletException {
      // The header is set before passing on down the chain, so every response this interceptor is
      // mapped to carries it.
      response.setHeader("X-Intercepted", "yes");
      chain.intercept(request, response);
    }

    public void cleanup() {
      cleaned = true;
    }
  }

  @Test
  void loadedInterceptorRunsAroundMatchingRequests() throws Exception {
    // The interceptor directory gets a folder named marking whose config.json is an array of one
    // entry with name, class and urlPatterns. The load call below finds the entry by that folder
    // name.
    Path dir = Path.of(PathFinder.getEnterpriseInterceptorDir(), "marking");
    Files.createDirectories(dir);
    Files.writeString(dir.resolve("config.json"), new org.json.JSONArray().put(new JSONObject().put("name", "marking")
        .put("class", MarkingInterceptor.class.getName()).put("urlPatterns", new org.json.JSONArray().put("/info"))).toString());
    String token = adminToken();
    assertTrue(json("/admin/interceptor/loadEnterpriseInterceptor?f=json&interceptorFileName=marking&token=" + token).getBoolean("success"));
    // The only URL pattern is /info, so the map service's status response passes without the mark.
    assertEquals("yes", get("/info?f=json").headers().firstValue("X-Intercepted").orElse(null));
    assertEquals(null, get(MAP + "/status?f=json").headers().firstValue("X-Intercepted").orElse(null));
    assertTrue(json("/admin/interceptor/cleanEnterpriseInterceptor?f=json&interceptorName=marking&token=" + token).getBoolean("success"));
    // Cleaning by name must call cleanup on the loaded instance.
    assertTrue(MarkingInterceptor.cleaned);
    // reloading the site's registered interceptors (the example "header" only) drops it
    assertTrue(json("/admin/interceptor/loadRegisteredEnterpriseInterceptors?f=json&token=" + token).getBoolean("success"));
    assertEquals(null, get("/info?f=json").headers().firstValue("X-Intercepted").orElse(null));
  }
}
