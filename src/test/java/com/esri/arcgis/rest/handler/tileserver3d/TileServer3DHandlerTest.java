/*
 * Reads the tileset.json of the 3D tiles service and follows the content URI of the root's first
 * child. It checks that this content is served as binary glTF and revalidates with its ETag.
 * Unknown content, and a path that climbs out of the content folder, both give a JSON error with
 * code 404.
 */
package com.esri.arcgis.rest.handler.tileserver3d;

import static com.esri.arcgis.rest.framework.RestAppTest.get;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.esri.arcgis.rest.framework.RestAppTest;

import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A 3D tiles service: its tileset and the contents it names, from the sample cache. */
public class TileServer3DHandlerTest {

  static final String TS = "/services/Cached/Terrain/3DTilesServer";

  @BeforeAll
  static void up() throws Exception {
    RestAppTest.start();
  }

  @Test
  void tilesetAndItsContentsAreServedFromTheCache() throws Exception {
    JSONObject tileset = new JSONObject(get(TS + "/tileset.json").body());
    // The content path is taken from the tileset itself rather than written here, so the test
    // follows whatever URI the cache names.
    String uri = tileset.getJSONObject("root").getJSONArray("children").getJSONObject(0).getJSONObject("content").getString("uri");
    HttpResponse<String> content = get(TS + "/" + uri);
    assertEquals(200, content.statusCode());
    // A binary glTF file starts with the four ASCII bytes glTF, read here as the first four
    // characters of the string body.
    assertEquals("glTF", content.body().substring(0, 4));
    assertEquals(304, get(TS + "/" + uri, "If-None-Match", content.headers().firstValue("ETag").orElseThrow()).statusCode());
    // 7.glb is not in the cache; with f=json the error comes back as JSON whose code is 404.
    assertEquals(404, RestAppTest.json(TS + "/content/7.glb?f=json").getJSONObject("error").getInt("code"));
    // A path with ".." segments that lead outside the content folder is not served, and gets the
    // same 404 as a missing file.
    assertEquals(404, RestAppTest.json(TS + "/content/../../../../Cached_Tiles/mapserver.json?f=json").getJSONObject("error").getInt("code"));
  }
}
