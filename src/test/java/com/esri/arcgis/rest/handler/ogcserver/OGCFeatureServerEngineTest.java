/*
 * Reads the OGC API features endpoints of one service as JSON: the collection list, items filtered
 * by bbox or capped by limit, one item by id, the queryables and an unknown collection. It then
 * checks that the landing page links follow the host of the request, with and without a forwarded
 * host.
 */
package com.esri.arcgis.rest.handler.ogcserver;

import static com.esri.arcgis.rest.framework.RestAppTest.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.rest.framework.RestAppTest;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** OGC API features of Samples/Landmarks: collections, items by bbox and paging, one feature, queryables. */
class OGCFeatureServerEngineTest {
  static final String OGC = "/services/Samples/Landmarks/OGCFeatureServer";

  @BeforeAll
  static void up() throws Exception { RestAppTest.start(); }

  @Test
  void itemsFollowBboxAndLimit() throws Exception {
    assertEquals(1, json(OGC + "/collections?f=json").getJSONArray("collections").length());
    // The bbox is minimum longitude, minimum latitude, maximum longitude, maximum latitude, and
    // numberMatched counts the two landmarks inside it regardless of paging.
    assertEquals(2, json(OGC + "/collections/0/items?f=json&bbox=0,40,20,50").getInt("numberMatched"));
    assertEquals(1, json(OGC + "/collections/0/items?f=json&limit=1").getJSONArray("features").length());
    assertEquals("Colosseum", json(OGC + "/collections/0/items/3?f=json").getJSONObject("properties").getString("NAME"));
    assertEquals("string", json(OGC + "/collections/0/queryables?f=json").getJSONObject("properties").getJSONObject("NAME").getString("type"));
    assertEquals(404, json(OGC + "/collections/9?f=json").getJSONObject("error").getInt("code"));
  }

  @Test
  void landingPageLinksFollowTheHostOfEachRequest() throws Exception {
    assertTrue(json(OGC + "?f=json").toString().contains("http://localhost:"));
    // With X-Forwarded-Host set, the links carry that host instead of the local one the test
    // server listens on.
    String proxied = json(OGC + "?f=json", "X-Forwarded-Host", "gis.example.com").toString();
    assertTrue(proxied.contains("http://gis.example.com/"), proxied);
    assertFalse(proxied.contains("http://localhost:"), proxied);
  }
}
