/*
 * Requests cached tiles and tile maps from two map services over HTTP through the RestAppTest
 * helpers, after the app is started once before any test runs. Each test checks status codes,
 * headers and bodies. The checks cover ETag revalidation, tiles read from a bundle or drawn on
 * demand, and the blank tile or a 404 for an absent tile. They also cover the refusal of map
 * operations by a tiles-only service and the tile map of a window of tiles. The tests only read,
 * so the order in which JUnit runs them does not matter.
 */
package com.esri.arcgis.rest.handler.mapserver;

import static com.esri.arcgis.rest.framework.RestAppTest.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.rest.framework.RestAppTest;

import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Cached map tiles and tile maps, read from the sample caches (compact bundles, versions 1 and 2). */
public class MapTileHandlerTest {

  /**
   * Tiles is the cache used for the header, blank-tile and tile-map checks; World is the compact
   * version 1 cache that also draws missing tiles on demand.
   */
  static final String TILES = "/services/Cached/Tiles/MapServer", WORLD = "/services/Cached/World/MapServer";

  @BeforeAll
  static void up() throws Exception {
    RestAppTest.start();
  }

  @Test
  void tileComesWithETagAndAnUnchangedTileGives304() throws Exception {
    // The tile path takes level, row and column in that order, so this is level 1, row 0, column
    // 1.
    HttpResponse<String> tile = get(TILES + "/tile/1/0/1");
    assertEquals(200, tile.statusCode());
    assertEquals("image/png", tile.headers().firstValue("Content-Type").orElse(""));
    assertEquals("max-age=86400", tile.headers().firstValue("Cache-Control").orElse(""));
    String etag = tile.headers().firstValue("ETag").orElseThrow();
    // Sending back the ETag just received must give 304 with no tile, while a tag that does not
    // match gives the tile again.
    assertEquals(304, get(TILES + "/tile/1/0/1", "If-None-Match", etag).statusCode());
    assertEquals(200, get(TILES + "/tile/1/0/1", "If-None-Match", "\"0\"").statusCode());
  }

  @Test
  void tileOfACompactVersion1CacheIsReadFromItsBundleInTheObjectStore() throws Exception {
    HttpResponse<String> tile = get(WORLD + "/tile/2/3/1");
    assertEquals(200, tile.statusCode());
    assertEquals("image/png", tile.headers().firstValue("Content-Type").orElse(""));
    // such a cache has no tile map, and the service does not name one
    assertFalse(RestAppTest.json(WORLD + "?f=json").getString("capabilities").contains("Tilemap"));
  }

  @Test
  void missingTileIsMadeOnDemandWhenTheServiceSaysSo() throws Exception {
    // Tile 2/0/3 is absent from the World cache, so the service draws it, and a drawn tile carries
    // no ETag.
    HttpResponse<String> tile = get(WORLD + "/tile/2/0/3");
    assertEquals(200, tile.statusCode());
    assertEquals("image/png", tile.headers().firstValue("Content-Type").orElse(""));
    assertTrue(tile.headers().firstValue("ETag").isEmpty());
    // drawn from the layer's features: the tile over Japan is not the one over Australia
    assertFalse(java.util.Arrays.equals(RestAppTest.bytes(WORLD + "/tile/2/1/3").body(), RestAppTest.bytes(WORLD + "/tile/2/2/3").body()));
    // a level the tiling scheme lacks cannot be made
    assertEquals(404, RestAppTest.json(WORLD + "/tile/7/0/3?f=json").getJSONObject("error").getInt("code"));
  }

  @Test
  void missingTileGivesTheBlankTileOr404AsBlankTileSays() throws Exception {
    // Row 3, column 1 of level 2 is absent here, so by default the blank tile comes back with a
    // blank-tile header and a Cache-Control that makes clients ask again.
    HttpResponse<String> blank = get(TILES + "/tile/2/3/1");
    assertEquals(200, blank.statusCode());
    assertEquals("true", blank.headers().firstValue("blank-tile").orElse(""));
    assertEquals("max-age=0,must-revalidate", blank.headers().firstValue("Cache-Control").orElse(""));
    // With blankTile=false the absent tile becomes a 404 error, while a tile the cache holds is
    // still served as usual.
    assertEquals(404, RestAppTest.json(TILES + "/tile/2/3/1?blankTile=false&f=json").getJSONObject("error").getInt("code"));
    assertEquals(200, get(TILES + "/tile/2/1/3?blankTile=false").statusCode());
  }

  @Test
  void aTilesOnlyCacheRefusesTheMapOperations() throws Exception {
    // no map is drawn for any bbox: the refusal of an operation the service does not support (RRequest.throwNotSupportedHE)
    for (String op : new String[] { "export?bbox=-2e7,-2e7,2e7,2e7&bboxSR=102100", "identify?geometry=0,0&mapExtent=-1,-1,1,1&imageDisplay=400,400,96", "find?searchText=a&layers=0" }) {
      // Each op already has a query string, so f=json is appended with an ampersand, and the op
      // string doubles as the assertion message.
      JSONObject error = RestAppTest.json(TILES + "/" + op + "&f=json").getJSONObject("error");
      assertEquals(400, error.getInt("code"), op);
      assertEquals("Operation not supported.", error.getString("message"), op);
    }
  }

  @Test
  void tileMapTellsWhichTilesTheCacheHolds() throws Exception {
    // The path gives level 2, row 1, column 0, then a window 2 rows high and 2 columns wide; data
    // holds one flag per cell, 1 where the cache holds the tile.
    HttpResponse<String> res = get(TILES + "/tilemap/2/1/0/2/2");
    assertEquals(200, res.statusCode(), res.body());
    JSONObject map = new JSONObject(res.body());
    assertEquals("[1,1,0,0]", map.getJSONArray("data").toString());
    assertEquals(304, get(TILES + "/tilemap/2/1/0/2/2", "If-None-Match", res.headers().firstValue("ETag").orElseThrow()).statusCode());
    // a window with no tile at all
    assertEquals(422, RestAppTest.json(TILES + "/tilemap/2/2/0/2/2?f=json").getJSONObject("error").getInt("code"));
  }
}
