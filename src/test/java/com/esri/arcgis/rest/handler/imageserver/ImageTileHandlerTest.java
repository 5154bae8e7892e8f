/*
 * Drives the cached Imagery image service over HTTP through the shared test app, started once
 * before the tests. The tests check a tile's JPEG answer and its ETag round trip, and the blank
 * JPEG served for a missing tile unless blankTile=false asks for a 404 error. They also check the
 * 400 error that every listed operation of a tiles-only cache returns, and the availability flags
 * of a tile map.
 */
package com.esri.arcgis.rest.handler.imageserver;

import static com.esri.arcgis.rest.framework.RestAppTest.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.rest.framework.RestAppTest;

import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Cached image tiles and tile maps, read from the sample's JPEG cache in compact (version 2) bundles, and its map image KMZ. */
public class ImageTileHandlerTest {

  /**
   * Service path that each request in this class appends a tile path or an operation to.
   */
  static final String IMAGERY = "/services/Cached/Imagery/ImageServer";

  @BeforeAll
  static void up() throws Exception {
    RestAppTest.start();
  }

  @Test
  void tileComesWithETagAndAnUnchangedTileGives304() throws Exception {
    // Tile paths read level/row/column, so this asks for row 0, column 3 of level 1.
    HttpResponse<String> tile = get(IMAGERY + "/tile/1/0/3");
    assertEquals(200, tile.statusCode());
    assertEquals("image/jpeg", tile.headers().firstValue("Content-Type").orElse(""));
    // Sending the first answer's ETag back as If-None-Match must give 304; orElseThrow fails the
    // test if the tile came without an ETag.
    assertEquals(304, get(IMAGERY + "/tile/1/0/3", "If-None-Match", tile.headers().firstValue("ETag").orElseThrow()).statusCode());
  }

  @Test
  void missingTileGivesTheBlankJpegTileOr404() throws Exception {
    // Tile 1/1/3 is not in the cache (see the tile map test), yet by default the answer is still a
    // 200 JPEG, marked by the blank-tile header.
    HttpResponse<String> blank = get(IMAGERY + "/tile/1/1/3");
    assertEquals(200, blank.statusCode());
    assertEquals("image/jpeg", blank.headers().firstValue("Content-Type").orElse(""));
    assertEquals("true", blank.headers().firstValue("blank-tile").orElse(""));
    // With blankTile=false the same tile is refused, and f=json turns the refusal into a JSON
    // error whose code is 404.
    assertEquals(404, RestAppTest.json(IMAGERY + "/tile/1/1/3?blankTile=false&f=json").getJSONObject("error").getInt("code"));
  }

  @Test
  void aTilesOnlyCacheRefusesEveryOperationButItsTiles() throws Exception {
    // Each operation gets f=json after ? or &, whichever its query string needs; the operation
    // string is also the assertion message, so a failure names it.
    for (String op : new String[] { "exportImage?bbox=-180,-90,180,90", "query?where=1=1", "identify?geometry=0,0", "measure", "histograms", "statistics",
        "computeHistograms", "getSamples?geometry=0,0", "legend", "download?rasterIds=1", "find?searchText=a" }) {
      JSONObject error = RestAppTest.json(IMAGERY + "/" + op + (op.contains("?") ? "&" : "?") + "f=json").getJSONObject("error");
      assertEquals(400, error.getInt("code"), op);
      assertEquals("Operation not supported.", error.getString("message"), op);
    }
  }

  @Test
  void tileMapTellsWhichTilesTheCacheHolds() throws Exception {
    HttpResponse<String> res = get(IMAGERY + "/tilemap/1/0/2/4/2");
    // Level 1, from row 0 and column 2, a block 4 wide and 2 high; data is row by row, so row 0
    // gives 1,1,0,0 and row 1 gives 1,0,0,0, whose 0 at column 3 is tile 1/1/3.
    assertEquals(200, res.statusCode(), res.body());
    // rows 0-1, columns 2-5 of level 1: tile 1/1/3 is missing, columns 4-5 lie outside the cache
    assertEquals("[1,1,0,0,1,0,0,0]", new JSONObject(res.body()).getJSONArray("data").toString());
  }
}
