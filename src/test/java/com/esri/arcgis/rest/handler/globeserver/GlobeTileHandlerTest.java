/*
 * Checks the Cached/Globe globe service: it must serve tiles from its exploded cache and read its
 * geographic extent from the stored resource info. RestAppTest.start runs once before the tests.
 * The second test uses GlobeServiceClient directly instead of HTTP.
 */
package com.esri.arcgis.rest.handler.globeserver;

import static com.esri.arcgis.rest.framework.RestAppTest.get;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.esri.arcgis.rest.framework.RestAppTest;
import com.esri.arcgis.rest.server.globeserver.GlobeServiceClient;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Globe tiles of the sample's exploded globe cache. */
public class GlobeTileHandlerTest {

  static final String GS = "/services/Cached/Globe/GlobeServer";

  @BeforeAll
  static void up() throws Exception {
    RestAppTest.start();
  }

  @Test
  void tileIsServedFromTheLayersCacheFolder() throws Exception {
    // The fetched tile is at level 1, which the cache holds.
    HttpResponse<String> tile = get(GS + "/0/tile/0/1/1/0");
    assertEquals(200, tile.statusCode());
    assertEquals("application/octet-stream", tile.headers().firstValue("Content-Type").orElse(""));
    // The body is read as text, but a PNG starts with one non-ASCII byte followed by the letters
    // PNG, so characters 1 to 3 identify the format.
    assertEquals("PNG", tile.body().substring(1, 4));
    // level 3 is not cached, and the service makes no tiles on demand
    assertEquals(404, RestAppTest.json(GS + "/0/tile/0/3/1/0?f=json").getJSONObject("error").getInt("code"));
  }

  @Test
  void geographicFullExtentComesFromTheResourceInfo() throws Exception {
    // The client is built from the service name alone, and xmin of -180 shows the extent spans the
    // whole globe.
    assertEquals(-180, new GlobeServiceClient("Cached/Globe").getGeogFullExtent().getDouble("xmin"), 0);
  }
}
