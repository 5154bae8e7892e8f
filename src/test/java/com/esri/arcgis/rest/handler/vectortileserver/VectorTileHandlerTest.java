/*
 * Covers the vector tile service of Cached/Streets: a cached tile sent gzip-encoded, a tile one
 * level below the cached levels cut from its parent, the style, font and sprite resources, and the
 * tile map. Tiles are decoded with the VectorTile protobuf classes. Errors are asked for with
 * f=json and read as JSON error codes.
 */
package com.esri.arcgis.rest.handler.vectortileserver;

import static com.esri.arcgis.rest.framework.RestAppTest.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.rest.framework.RestAppTest;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Vector tiles of the sample cache: tiles, tiles re-sampled from a coarser level, resources and the tile map. */
public class VectorTileHandlerTest {

  static final String VTS = "/services/Cached/Streets/VectorTileServer";

  @BeforeAll
  static void up() throws Exception {
    RestAppTest.start();
  }

  @Test
  void cachedTileIsServedGzipped() throws Exception {
    // The tile path is level/row/column, here level 1, row 0, column 1.
    HttpResponse<byte[]> res = RestAppTest.bytes(VTS + "/tile/1/0/1.pbf");
    assertEquals(200, res.statusCode());
    assertEquals("gzip", res.headers().firstValue("Content-Encoding").orElse(""));
    // The client leaves the gzip encoding in place, so the body is inflated before it is parsed as
    // a protobuf tile.
    VectorTile.tile tile = VectorTile.tile.parseFrom(new GZIPInputStream(new ByteArrayInputStream(res.body())));
    // The first value of the first layer holds the tile's own address, 1/0/1, which shows that the
    // right tile was returned.
    assertEquals("1/0/1", tile.getLayers(0).getValues(0).getStringValue());
    // The second layer of this tile holds four features.
    assertEquals(4, tile.getLayers(1).getFeaturesCount());
  }

  @Test
  void tileBelowTheCachedLevelsIsClippedFromItsParent() throws Exception {
    HttpResponse<byte[]> res = RestAppTest.bytes(VTS + "/tile/2/0/0.pbf");
    assertEquals(200, res.statusCode());
    // Parsed without inflating, so a tile clipped from its parent is expected to come back
    // uncompressed.
    VectorTile.tile tile = VectorTile.tile.parseFrom(res.body());
    // parent 1/0/0: its upper-left quarter holds one of the four cities and a corner of the land
    VectorTile.tile.layer cities = tile.getLayersList().stream().filter(l -> l.getName().equals("cities")).findFirst().orElseThrow();
    assertEquals(1, cities.getFeaturesCount());
    // The land layer must be present with exactly one feature, the clipped corner of the parent's
    // land.
    assertTrue(tile.getLayersList().stream().anyMatch(l -> l.getName().equals("land") && l.getFeaturesCount() == 1));
    // nothing cached above a tile outside the cached packets' levels' range gives 404
    assertEquals(404, RestAppTest.json(VTS + "/tile/2/9/9.pbf?f=json").getJSONObject("error").getInt("code"));
  }

  @Test
  void styleFontAndSpriteAreServedFromTheCache() throws Exception {
    JSONObject style = new JSONObject(get(VTS + "/resources/styles/root.json").body());
    // The style document declares version 8.
    assertEquals(8, style.getInt("version"));
    // The font stack name has its space encoded as %20, and 0-255 names the glyph range file.
    HttpResponse<byte[]> font = RestAppTest.bytes(VTS + "/resources/fonts/Arial%20Regular/0-255.pbf");
    assertEquals(200, font.statusCode());
    // The font file carries its stack name as readable text, which shows that the right file was
    // sent.
    assertTrue(new String(font.body()).contains("Arial Regular"));
    HttpResponse<byte[]> sprite = RestAppTest.bytes(VTS + "/resources/sprites/sprite.png");
    assertEquals("image/png", sprite.headers().firstValue("Content-Type").orElse(""));
    // A resource path that climbs out of the resources folder with ".." gives 404, like a missing
    // file.
    assertEquals(404, RestAppTest.json(VTS + "/resources/../../../site.json?f=json").getJSONObject("error").getInt("code"));
  }

  @Test
  void tileMapAnswersForTheCachedLevels() throws Exception {
    // The path asks for the tile map at level 1 from row 0, column 0, for a window 2 tiles high
    // and 2 wide; the body is shown if the status is not 200.
    HttpResponse<String> res = get(VTS + "/tilemap/1/0/0/2/2");
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(new JSONObject(res.body()).getBoolean("valid"));
    // Level 4 lies outside the cached levels, and the request is answered with error code 422
    // instead of a map.
    assertEquals(422, RestAppTest.json(VTS + "/tilemap/4/0/0/2/2?f=json").getJSONObject("error").getInt("code"));
  }
}
