package com.esri.arcgis.rest.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.RSAPublicKeySpec;
import java.util.HexFormat;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/** The HTML views and view-made documents (001_rest/src/main/webapp/www) as a browser or a KML client reaches them. */
public class ViewsTest {

  static final String MAP = "/services/Samples/WorldCities/MapServer";

  @BeforeAll
  static void up() throws Exception {
    RestAppTest.start();
  }

  static String page(String path, int status) throws Exception {
    HttpResponse<String> res = RestAppTest.get(path);
    assertEquals(status, res.statusCode(), res.body());
    return res.body();
  }

  /** The first link of the page whose target ends with the given path (and optional query). */
  static String link(String html, String suffix) {
    Matcher m = Pattern.compile("href=\"(/arcgis/rest[^\"]*" + Pattern.quote(suffix) + ")\"").matcher(html);
    assertTrue(m.find(), "no link to " + suffix + " in " + html);
    return m.group(1).substring("/arcgis/rest".length()).replace("&amp;", "&");
  }

  @Test
  void browsingFollowsTheLinksFromInfoToAQueryFormAndItsResult() throws Exception {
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
    String jobPath = URI.create(submit.headers().firstValue("Location").get()).getRawPath().substring("/arcgis/rest".length()) + "?f=html";
    String job = page(jobPath, 200);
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
    Matcher e = Pattern.compile("PUBLIC_KEY = \"(\\w+)\", MODULUS = \"(\\w+)\"").matcher(form);
    assertTrue(e.find(), form);
    Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
        .generatePublic(new RSAPublicKeySpec(new BigInteger(e.group(2), 16), new BigInteger(e.group(1), 16))));
    String password = HexFormat.of().formatHex(rsa.doFinal("admin123".getBytes(StandardCharsets.UTF_8)));

    HttpResponse<String> res = RestAppTest.post("/login", Map.of("username", "admin", "password", password, "redirect", ""));
    assertEquals(302, res.statusCode(), res.body());
    String token = RestAppTest.cookie(res, "agstoken");
    assertNotNull(token);
    HttpResponse<String> map = RestAppTest.http.send(HttpRequest.newBuilder(URI.create(RestAppTest.base + MAP + "?f=html"))
        .header("Cookie", "agstoken=" + token).build(), HttpResponse.BodyHandlers.ofString());
    assertTrue(map.body().contains("Logged in user: admin"), map.body());

    rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
        .generatePublic(new RSAPublicKeySpec(new BigInteger(e.group(2), 16), new BigInteger(e.group(1), 16))));
    String wrong = HexFormat.of().formatHex(rsa.doFinal("nope".getBytes(StandardCharsets.UTF_8)));
    assertTrue(RestAppTest.post("/login", Map.of("username", "admin", "password", wrong)).body().contains("Invalid Username or Password"));
  }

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
    Document caps = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    assertEquals("Capabilities", caps.getDocumentElement().getLocalName());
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
    Document export = kml(MAP + "/export?bbox=-10,40,20,60&bboxSR=4326&size=100,80&f=kmz");
    assertTrue(export.getElementsByTagName("href").item(0).getTextContent().contains("/directories/arcgisoutput/"));
    assertEquals("60.0", export.getElementsByTagName("north").item(0).getTextContent());
  }
}
