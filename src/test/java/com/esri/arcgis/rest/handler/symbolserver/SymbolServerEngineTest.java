/*
 * Exercises the symbol service at SS. generateImage draws a stored web style, named in URL-encoded
 * JSON, as a PNG at the asked size, and answers unknown names with a message. generateSymbol takes
 * a multipart upload of an SVG and returns a picture symbol whose first symbol layer holds the SVG
 * as a base64 data URL.
 */
package com.esri.arcgis.rest.handler.symbolserver;

import static com.esri.arcgis.rest.framework.RestAppTest.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.rest.framework.RestAppTest;
import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** generateImage draws a stored symbol of Utilities/Symbols at the asked size. */
class SymbolServerEngineTest {
  static final String SS = "/services/Utilities/Symbols/SymbolServer";

  @BeforeAll
  static void up() throws Exception { RestAppTest.start(); }

  @Test
  void generateImageDrawsTheSymbolAtTheAskedSize() throws Exception {
    // The web style JSON is URL-encoded, so its braces and quotes survive the query string.
    String ws = "&webstyle=" + URLEncoder.encode("{\"name\":\"RedCircle\"}", StandardCharsets.UTF_8);
    byte[] png = RestAppTest.bytes(SS + "/generateImage?f=image&size=24,24" + ws).body();
    // size=24,24 asks for a 24 by 24 image, and ImageIO decodes the PNG to check that its width is
    // 24.
    assertEquals(24, javax.imageio.ImageIO.read(new ByteArrayInputStream(png)).getWidth());
    // A style name that is not stored gets a reply containing "does not exist" in place of an
    // image.
    assertTrue(get(SS + "/generateImage?f=image&webstyle=" + URLEncoder.encode("{\"name\":\"Nope\"}", StandardCharsets.UTF_8)).body().contains("does not exist"));
  }

  @Test
  void generateSymbolMakesAPictureSymbolOfTheUploadedSvg() throws Exception {
    String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"20\" height=\"10\"><rect width=\"20\" height=\"10\"/></svg>";
    // Builds the multipart body by hand with boundary B: an f field set to json and an svgImage
    // file part. CRLF line breaks and the closing --B-- are what the multipart format requires.
    String body = "--B\r\nContent-Disposition: form-data; name=\"f\"\r\n\r\njson\r\n--B\r\nContent-Disposition: form-data; name=\"svgImage\"; filename=\"a.svg\"\r\n"
        + "Content-Type: image/svg+xml\r\n\r\n" + svg + "\r\n--B--\r\n";
    // Sent with the shared client and base URL; the Content-Type header names boundary B so that
    // it matches the body.
    String res = RestAppTest.http.send(HttpRequest.newBuilder(URI.create(RestAppTest.base + SS + "/generateSymbol")).header("Content-Type", "multipart/form-data; boundary=B")
        .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString()).body();
    org.json.JSONObject layer = new org.json.JSONObject(res).getJSONObject("symbol").getJSONArray("symbolLayers").getJSONObject(0);
    // The SVG is 20 wide and 10 high, and the expected scaleX of 2 equals 20 divided by 10.
    assertEquals(2, layer.getDouble("scaleX"), 0);
    assertTrue(layer.getString("url").startsWith("data:image/svg+xml;base64,"));
  }
}
