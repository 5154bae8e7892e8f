/*
 * Reads scene layers of three cached scene services: one from a plain cache folder, one from an
 * object store, and a building layer with sublayers. Node resources come back gzip-encoded and the
 * tests unzip them themselves. Repeating a node request with its ETag in If-None-Match must give
 * 304. gzipJson bundles the fetch, the 200 check, the unzip and the JSON parse for the later
 * tests.
 */
package com.esri.arcgis.rest.handler.sceneserver;

import static com.esri.arcgis.rest.framework.RestAppTest.get;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.esri.arcgis.rest.framework.RestAppTest;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A scene service: its layer and the layer's nodes, node pages, geometry and statistics, from the sample cache. */
public class SceneServerHandlerTest {

  /**
   * This is the service whose layer is cached in a plain folder; the object-store and Campus
   * services are addressed inside their own tests.
   */
  static final String SS = "/services/Cached/Buildings/SceneServer";

  @BeforeAll
  static void up() throws Exception {
    RestAppTest.start();
  }

  @Test
  void layerAndNodesAreServedFromTheCache() throws Exception {
    JSONObject layer = RestAppTest.json(SS + "/layers/0?f=json");
    assertEquals("Buildings", layer.getString("name"));
    // java.net.http does not undo Content-Encoding, so the body is still gzip here, and the header
    // is checked before the body is inflated.
    HttpResponse<byte[]> node = RestAppTest.bytes(SS + "/layers/0/nodes/0");
    assertEquals(200, node.statusCode());
    assertEquals("gzip", node.headers().firstValue("Content-Encoding").orElse(""));
    JSONObject doc = new JSONObject(new String(new GZIPInputStream(new ByteArrayInputStream(node.body())).readAllBytes()));
    assertEquals("root", doc.getJSONObject("parentNode").getString("id"));
    // A conditional request carrying the ETag just received gets 304, which shows that the handler
    // compares the tag and does not send the node again.
    assertEquals(304, get(SS + "/layers/0/nodes/0", "If-None-Match", node.headers().firstValue("ETag").orElseThrow()).statusCode());
    // a node the cache does not hold
    assertEquals(404, RestAppTest.bytes(SS + "/layers/0/nodes/99").statusCode());
    // Node pages, the statistics of attribute f_1, and geometry 0 of node 0 are all served from
    // the same cache; geometry comes back as octet-stream.
    assertEquals(200, RestAppTest.bytes(SS + "/layers/0/nodepages/0").statusCode());
    assertEquals(200, RestAppTest.bytes(SS + "/layers/0/statistics/f_1").statusCode());
    assertEquals("application/octet-stream", RestAppTest.bytes(SS + "/layers/0/nodes/0/geometries/0").headers().firstValue("Content-Type").orElse(""));
  }

  /** A gzipped JSON resource of the layer (200), as JSON. */
  static JSONObject gzipJson(String path) throws Exception {
    HttpResponse<byte[]> res = RestAppTest.bytes(path);
    assertEquals(200, res.statusCode());
    // The body is inflated and then turned into text with the platform's default charset before it
    // is parsed.
    return new JSONObject(new String(new GZIPInputStream(new ByteArrayInputStream(res.body())).readAllBytes()));
  }

  @Test
  void layerInAnObjectStoreIsServedFromIt() throws Exception {
    // Holds the same Buildings layer as the folder service, so the same name and parent node id
    // are expected from the object store.
    String store = "/services/Cached/BuildingsStore/SceneServer";
    assertEquals("Buildings", RestAppTest.json(store + "/layers/0?f=json").getString("name"));
    assertEquals("root", gzipJson(store + "/layers/0/nodes/0").getJSONObject("parentNode").getString("id"));
    // The ETag is read from a separate request, so the same node must carry the same ETag on every
    // request for the 304 below.
    String etag = RestAppTest.bytes(store + "/layers/0/nodes/0").headers().firstValue("ETag").orElseThrow();
    assertEquals(304, get(store + "/layers/0/nodes/0", "If-None-Match", etag).statusCode());
  }

  @Test
  void sublayerOfABuildingLayerAndItsNodesAreServedFromItsFolder() throws Exception {
    // Layer 0 of Campus is a Building layer, and its sublayers and their nodes are reached under
    // sublayers/<id>.
    String campus = "/services/Cached/Campus/SceneServer/layers/0";
    assertEquals("Building", RestAppTest.json(campus + "?f=json").getString("layerType"));
    assertEquals("Walls", gzipJson(campus + "/sublayers/1").getString("name"));
    // The node id is compared as the string "0", not as a number.
    assertEquals("0", gzipJson(campus + "/sublayers/1/nodes/0").getString("id"));
    assertEquals(200, RestAppTest.bytes(campus + "/sublayers/1/nodepages/0").statusCode());
  }
}
