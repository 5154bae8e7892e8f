/*
 * Exercises the HTML pages and the KML and WMTS documents of the REST app through the shared
 * embedded server, mostly by following links from one page to the next as a browser would. page
 * fetches a path and checks its status. link extracts an app-relative target from an href. submit
 * finds and sends the last form on a page, and kml unzips a KMZ answer and parses its first entry.
 * The tests cover browsing, a geoprocessing job, error pages, browser login with the page's public
 * key, post-only operation forms, admin pages, link checks, JS API pages and cached-service
 * documents.
 */
package com.esri.arcgis.rest.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.RSAPublicKeySpec;
import java.util.HexFormat;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/** The HTML views and view-made documents (src/main/webapp/www) as a browser or a KML client reaches them. */
public class ViewsTest {

  static final String MAP = "/services/Samples/WorldCities/MapServer";

  @BeforeAll
  static void up() throws Exception {
    RestAppTest.start();
  }

  /**
   * Returns the body after checking the status, so a page expected to fail, such as the licence
   * error at 500, can still be checked for content.
   */
  static String page(String path, int status) throws Exception {
    HttpResponse<String> res = RestAppTest.get(path);
    assertEquals(status, res.statusCode(), res.body());
    return res.body();
  }

  /** The first link of the page whose target ends with the given path (and optional query). */
  static String link(String html, String suffix) {
    // The suffix must end the href, because the closing quote follows it directly. For example,
    // href="/arcgis/rest/services/Samples/WorldCities/MapServer/0" with suffix "/MapServer/0"
    // gives "/services/Samples/WorldCities/MapServer/0".
    Matcher m = Pattern.compile("href=\"(/arcgis/rest[^\"]*" + Pattern.quote(suffix) + ")\"").matcher(html);
    assertTrue(m.find(), "no link to " + suffix + " in " + html);
    // The context prefix is removed because the request helpers add base again; &amp; is unescaped
    // so the query string can be sent as is.
    return m.group(1).substring("/arcgis/rest".length()).replace("&amp;", "&");
  }

  @Test
  void browsingFollowsTheLinksFromInfoToAQueryFormAndItsResult() throws Exception {
    // The services catalog page ends in the licence error with status 500.
    assertTrue(page("/services?f=html", 500).contains("LICENSE"));
    String info = page("/info?f=html", 200);
    assertTrue(info.contains("currentVersion:</b> 12.0"), info);
    page(link(info, "/info/healthcheck?f=html"), 404);

    String map = page(MAP + "?f=html", 200);
    assertTrue(map.contains("Sample data"), map);
    page(link(map, "/services/Samples"), 500);
    String layer = page(link(map, "/MapServer/0"), 200);
    assertTrue(layer.contains("CITY_NAME"), layer);
    page(link(layer, "/WorldCities/MapServer"), 200); // the breadcrumb back to the service, as the server builds it
    String form = page(link(layer, "/0/query"), 200);
    assertTrue(form.contains("name=\"where\"") && form.contains("name=\"outFields\" size=\"60\" value=\"*\""), form);
    // Query parameters are added to the form's link the way the browser submits them; the where
    // clause selects Paris only.
    String result = page(link(layer, "/0/query") + "?where=CITY_NAME%3D%27Paris%27&outFields=*&returnGeometry=true&objectIds=&f=html", 200);
    assertTrue(result.contains("Paris") && !result.contains("Berlin"), result);

    String fs = page("/services/Samples/WorldCities/FeatureServer?f=html", 200);
    assertTrue(page(link(fs, "/FeatureServer/0"), 200).contains("Cities"));
    assertTrue(page("/admin?f=html", 200).contains("/admin/cache?f=json"));
  }

  @Test
  void aGpTaskPageSubmitsItsFormAndLeadsToTheJobAndItsResult() throws Exception {
    String gp = page("/services/Samples/Buffer/GPServer?f=html", 200);
    String task = page(link(gp, "/GPServer/BufferPoints"), 200);
    String form = page(link(task, "/BufferPoints/submitJob"), 200);
    assertTrue(form.contains("name=\"Input_Features\"") && form.contains("esriKilometers"), form);
    String points = "{\"geometryType\":\"esriGeometryPoint\",\"features\":[{\"geometry\":{\"x\":2.35,\"y\":48.86},\"attributes\":{\"FID\":1}}],"
        + "\"spatialReference\":{\"wkid\":4326}}";
    HttpResponse<String> submit = RestAppTest.get(link(task, "/BufferPoints/submitJob") + "?f=html&Distance="
        + java.net.URLEncoder.encode("{\"distance\":5,\"units\":\"esriKilometers\"}", StandardCharsets.UTF_8)
        + "&Input_Features=" + java.net.URLEncoder.encode(points, StandardCharsets.UTF_8));
    assertEquals(302, submit.statusCode(), submit.body());
    // Location is absolute; its raw path keeps any percent-encoding, loses the context prefix, and
    // gets f=html so the job page is fetched as HTML.
    String jobPath = URI.create(submit.headers().firstValue("Location").get()).getRawPath().substring("/arcgis/rest".length()) + "?f=html";
    String job = page(jobPath, 200);
    // Polls up to 100 times with a 100 ms pause, about ten seconds, because the job runs on after
    // the submit.
    for (int i = 0; i < 100 && !job.contains("esriJobSucceeded"); i++, Thread.sleep(100)) // the job runs on: reload its page
      job = page(jobPath, 200);
    assertTrue(job.contains("esriJobSucceeded"), job);
    assertTrue(page(link(job, "/results/Output_Polygons"), 200).contains("Output_Polygons"));
  }

  @Test
  void aMissingResourceShowsTheErrorPage() throws Exception {
    String html = page("/services/Samples/Nowhere/MapServer?f=html", 404);
    assertTrue(html.contains("Error: 404") && html.contains("Service not found"), html);
  }

  @Test
  void theLoginPageHandsOutTheKeyThatABrowserLoginEncryptsWith() throws Exception {
    String form = page("/login", 200);
    // Captures the exponent and then the modulus as hex words; RSAPublicKeySpec takes the modulus
    // first, hence group 2 before group 1.
    Matcher e = Pattern.compile("PUBLIC_KEY = \"(\\w+)\", MODULUS = \"(\\w+)\"").matcher(form);
    assertTrue(e.find(), form);
    Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
        .generatePublic(new RSAPublicKeySpec(new BigInteger(e.group(2), 16), new BigInteger(e.group(1), 16))));
    String password = HexFormat.of().formatHex(rsa.doFinal("admin123".getBytes(StandardCharsets.UTF_8)));

    // An empty redirect still leads to a 302 and a token cookie.
    HttpResponse<String> res = RestAppTest.post("/login", Map.of("username", "admin", "password", password, "redirect", ""));
    assertEquals(302, res.statusCode(), res.body());
    String token = RestAppTest.cookie(res, "agstoken");
    assertNotNull(token);
    // The cookie is sent by hand, because the shared client does not keep cookies.
    HttpResponse<String> map = RestAppTest.http.send(HttpRequest.newBuilder(URI.create(RestAppTest.base + MAP + "?f=html"))
        .header("Cookie", "agstoken=" + token).build(), HttpResponse.BodyHandlers.ofString());
    assertTrue(map.body().contains("Logged in user: admin"), map.body());

    rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
        .generatePublic(new RSAPublicKeySpec(new BigInteger(e.group(2), 16), new BigInteger(e.group(1), 16))));
    String wrong = HexFormat.of().formatHex(rsa.doFinal("nope".getBytes(StandardCharsets.UTF_8)));
    // A wrong password shows the login page again with an error message.
    assertTrue(RestAppTest.post("/login", Map.of("username", "admin", "password", wrong)).body().contains("Invalid Username or Password"));
  }

  /** Sends the last form of the page (the operation's) as a browser does, by its method and action, with the given values; checks its method. */
  static HttpResponse<String> submit(String path, String method, Map<String, String> values, String... headers) throws Exception {
    // The page itself must answer 200 before its form is looked for.
    HttpResponse<String> res = RestAppTest.get(path, headers);
    assertEquals(200, res.statusCode(), res.body());
    // The leading greedy (?s).* lets lookingAt match the last form tag on the page, which must
    // have its method before its action.
    Matcher form = Pattern.compile("(?s).*<form method=\"(\\w+)\" action=\"([^\"]*)\"").matcher(res.body());
    assertTrue(form.lookingAt(), res.body());
    assertEquals(method, form.group(1), path);
    // An empty action posts back to the same path; otherwise the action is server-absolute, so
    // base loses its context path.
    String url = form.group(2).isEmpty() ? RestAppTest.base + path : RestAppTest.base.replace("/arcgis/rest", "") + form.group(2);
    String query = values.entrySet().stream().map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
        .collect(Collectors.joining("&"));
    // A post carries the values as a form body, and a get appends them as the query string.
    HttpRequest.Builder b = method.equals("post") ? HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString(query)) : HttpRequest.newBuilder(URI.create(url + "?" + query));
    for (int i = 0; i + 1 < headers.length; i += 2)
      b.header(headers[i], headers[i + 1]);
    HttpResponse<String> answer = RestAppTest.http.send(b.build(), HttpResponse.BodyHandlers.ofString());
    assertEquals(200, answer.statusCode(), answer.body());
    return answer;
  }

  @Test
  void theFormsOfPostOnlyOperationsPostAndShowTheOperationsResult() throws Exception {
    String layer = "/services/Hosted/Parks/FeatureServer/0";
    String added = submit(layer + "/addFeatures", "post", Map.of("f", "html",
        "features", "[{\"geometry\":{\"x\":2.33,\"y\":48.86},\"attributes\":{\"NAME\":\"Form Park\"}}]")).body();
    // The objectId captured from the add result is the one the delete below removes, so the layer
    // is left as it was.
    Matcher id = Pattern.compile("objectId:</b> (\\d+)").matcher(added);
    assertTrue(added.contains("addResults") && added.contains("success:</b> true") && id.find(), added);
    String deleted = submit(layer + "/deleteFeatures", "post", Map.of("f", "html", "objectIds", id.group(1))).body();
    assertTrue(deleted.contains("deleteResults") && deleted.contains("success:</b> true"), deleted);
    assertTrue(submit("/services/Samples/Graph/KnowledgeGraphServer/graph/applyEdits", "post", Map.of("f", "html")).body()
        .contains("this format is currently not supported")); // the handler's answer to HTML
    // The image service answers a page that says the capability is not enabled.
    assertTrue(submit("/services/Samples/Elevation/ImageServer/add", "post", Map.of("f", "html", "itemIds", "1")).body().contains("capability is not enabled"));

    String cookie = "agsadmin=" + RestAppTest.adminToken();
    assertTrue(submit("/admin/services/Samples/Elevation/ImageServer/start", "post", Map.of("f", "html"), "Cookie", cookie).body()
        .contains("success:</b> true"));
    // the properties update of the admin page (an empty update changes nothing)
    assertEquals("{\"success\":false}", submit("/admin", "post", Map.of("f", "json", "properties", "{}"), "Cookie", cookie).body());
  }

  @Test
  void adminPagesLinkTheirOperationsHideARefusedPasswordAndLogOut() throws Exception {
    String cookie = "agsadmin=" + RestAppTest.adminToken();
    // Disabling the directory changes state for every test, so the finally block turns it back on
    // even if an assertion fails.
    String disabled = RestAppTest.get("/admin/servicesdirectory/disable", "Cookie", cookie).body();
    try {
      assertTrue(disabled.contains("disabled</p>"), disabled);
      String enabled = RestAppTest.get(link(disabled, "/enable"), "Cookie", cookie).body();
      assertTrue(enabled.contains("enabled</p>"), enabled);
    } finally { // the other pages need the directory on
      RestAppTest.get("/admin/servicesdirectory/enable", "Cookie", cookie);
    }
    // A refused admin login shows the form again, with the message and a password field but
    // without echoing the typed value.
    String refused = RestAppTest.post("/admin/login", Map.of("username", "admin", "password", "typed-secret", "f", "json")).body();
    assertTrue(refused.contains("Invalid Username or Password") && refused.contains("type=\"password\"") && !refused.contains("typed-secret"), refused);
    assertTrue(RestAppTest.get("/admin/logout", "Cookie", cookie).body().contains("You have been logged out"));
  }

  @Test
  void pagesLinkOnlyWhatAnswersAndShowLegendImages() throws Exception {
    // ids link where they name layers and tables, not a layer's relationships nor a route service's travel modes
    assertTrue(page("/services/Hosted/Parks/FeatureServer?f=html", 200).contains("href=\"/arcgis/rest/services/Hosted/Parks/FeatureServer/0\""));
    assertFalse(page("/services/Hosted/Parks/FeatureServer/0?f=html", 200).contains("/FeatureServer/0/0\""));
    assertFalse(page("/services/Samples/Routing/NAServer?f=html", 200).contains("/NAServer/1\""));
    page(link(page(MAP + "/0?f=html", 200), "/0/iteminfo?f=html"), 200);
    // Layer 1 of the map service has no item info, so its page must not link to any.
    assertFalse(page(MAP + "/1?f=html", 200).contains("iteminfo"));
    String find = link(page("/services/Samples/Elevation/ImageServer?f=html", 200), "/ImageServer/find");
    assertTrue(page(find, 200).contains("name=\"searchText\""));
    assertTrue(page(find + "?searchText=west&f=html", 200).contains("West"));
    // every link to a resource of these services answers: NA layers of a map service, tiles-only caches
    for (String svc : new String[] { "/services/Samples/Routing/MapServer", "/services/Cached/Tiles/MapServer", "/services/Cached/Imagery/ImageServer" }) {
      // The pattern takes the service path up to its parent folder; for
      // /services/Samples/Routing/MapServer that is /services/Samples/Routing/. Every href under
      // it on the service page is fetched and must answer below 400.
      Matcher m = Pattern.compile("href=\"/arcgis/rest(" + Pattern.quote(svc.replaceAll("/[^/]+$", "/")) + "[^\"]+)\"").matcher(page(svc + "?f=html", 200));
      while (m.find())
        assertTrue(RestAppTest.get(m.group(1).replace("&amp;", "&")).statusCode() < 400, m.group(1));
    }
    assertTrue(RestAppTest.json(link(page(MAP + "/uploads?f=html", 200), "/uploads/info?f=json")).has("maxUploadFileSize"));
    assertFalse(page("/services/Cached/Globe/GlobeServer?f=html", 200).contains("f=kmz"));
    assertFalse(page("/services/Samples/Vehicles/StreamServer?f=html", 200).contains("/broadcast\""));
    String legend = page(MAP + "/legend?f=html", 200);
    // The legend image has to be embedded as a data URI in an img tag, not printed as text after a
    // bold label.
    assertTrue(legend.contains("<img alt=\"\" src=\"data:image/png;base64,iVBOR") && !legend.contains("</b> iVBOR"), legend);
  }

  @Test
  void jsApiPagesShowTheMapOrLinkTheLayers() throws Exception {
    assertTrue(page(MAP + "?f=jsapi", 200).contains("src=\"/arcgis/rest" + MAP + "/export?f=image"));
    assertTrue(page("/services/Samples/WorldCities/FeatureServer?f=jsapi", 200).contains("FeatureServer/0\">Cities</a>"));
  }

  /**
   * A KMZ is a zip file; its first entry is parsed with namespaces on so that getLocalName can be
   * checked.
   */
  static Document kml(String path) throws Exception {
    HttpResponse<byte[]> res = RestAppTest.bytes(path);
    assertEquals(200, res.statusCode(), new String(res.body(), StandardCharsets.UTF_8));
    try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(res.body()))) {
      assertNotNull(zip.getNextEntry());
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      f.setNamespaceAware(true);
      return f.newDocumentBuilder().parse(new ByteArrayInputStream(zip.readAllBytes()));
    }
  }

  @Test
  void aCachedServicesWmtsCapabilitiesAndKmlRegionsAreWellFormed() throws Exception {
    String service = page("/services/Cached/World/MapServer?f=html", 200);
    String xml = page(link(service, "/WMTS/1.0.0/WMTSCapabilities.xml"), 200);
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    // Parsing with namespaces on gives the root's local name regardless of its prefix.
    Document caps = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    assertEquals("Capabilities", caps.getDocumentElement().getLocalName());
    // The capabilities list nine tile matrices; the first is one tile wide and has a scale
    // denominator above 5e8.
    assertEquals(9, caps.getElementsByTagName("TileMatrix").getLength());
    assertEquals("1", caps.getElementsByTagName("MatrixWidth").item(0).getTextContent());
    assertTrue(Double.parseDouble(caps.getElementsByTagName("ScaleDenominator").item(0).getTextContent()) > 5e8);
    assertTrue(caps.getElementsByTagName("ResourceURL").item(0).getAttributes().getNamedItem("template").getTextContent()
        .contains("/Cached/World/MapServer/WMTS/tile/1.0.0/"));
    Document regions = kml("/services/Cached/World/MapServer/kml/mapImage.kmz");
    assertTrue(regions.getElementsByTagName("NetworkLink").getLength() > 0);
  }

  @Test
  void kmzDocumentsAreKmlThatPointBackAtTheService() throws Exception {
    Document service = kml(MAP + "?f=kmz");
    assertEquals("kml", service.getDocumentElement().getLocalName());
    assertTrue(service.getElementsByTagName("href").item(0).getTextContent().contains(MAP + "/export?f=image"));
    // The bbox is in WGS84 (wkid 4326), and the KML region's north edge must equal its maximum y
    // of 60.
    Document export = kml(MAP + "/export?bbox=-10,40,20,60&bboxSR=4326&size=100,80&f=kmz");
    assertTrue(export.getElementsByTagName("href").item(0).getTextContent().contains("/directories/arcgisoutput/"));
    assertEquals("60.0", export.getElementsByTagName("north").item(0).getTextContent());
  }
}
