/*
 * Checks that the WMTS front of the cached Imagery service hands out the same tile whether asked
 * in key-value form or as a path. It also checks that the capabilities document lists the layer
 * and exactly four tile matrices, without the Web Mercator set.
 */
package com.esri.arcgis.rest.handler.imageserver.wmts;

import static com.esri.arcgis.rest.framework.RestAppTest.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.rest.framework.RestAppTest;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** WMTS GetTile of a cached image service. */
public class ImageWMTSHandlerTest {

  @BeforeAll
  static void up() throws Exception {
    RestAppTest.start();
  }

  @Test
  void getTileServesTheCachedTile() throws Exception {
    String wmts = "/services/Cached/Imagery/ImageServer/WMTS";
    // Key-value request for tile matrix 1, row 0, column 1 of the default028mm matrix set, in
    // JPEG.
    HttpResponse<String> kvp = get(wmts + "?service=WMTS&request=GetTile&version=1.0.0&layer=Cached_Imagery&style=default"
        + "&tileMatrixSet=default028mm&tileMatrix=1&TileRow=0&TileCol=1&format=image/jpeg");
    assertEquals(200, kvp.statusCode());
    assertEquals("image/jpeg", kvp.headers().firstValue("Content-Type").orElse(""));
    // The path form carries the same values as version/layer/style/matrix set/matrix/row/column,
    // with the format as the file extension.
    HttpResponse<String> rest = get(wmts + "/tile/1.0.0/Cached_Imagery/default/default028mm/1/0/1.jpg");
    assertEquals(200, rest.statusCode());
    // Equal ETags show that both request forms reached the same cached tile.
    assertEquals(kvp.headers().firstValue("ETag"), rest.headers().firstValue("ETag"));
  }

  @Test
  void capabilitiesOfferTheLayerAndTheCachedLevels() throws Exception {
    // The capabilities document is read at its path under WMTS/1.0.0.
    HttpResponse<String> caps = get("/services/Cached/Imagery/ImageServer/WMTS/1.0.0/WMTSCapabilities.xml");
    assertEquals(200, caps.statusCode(), caps.body());
    // The count below is the number of split pieces minus one: four <TileMatrix> tags cut the body
    // into five pieces.
    assertTrue(caps.body().contains("<ows:Identifier>Cached_Imagery</ows:Identifier>"), caps.body());
    // two levels in each of default028mm and default (GoogleMapsCompatible is for Web Mercator only)
    assertEquals(4, caps.body().split("<TileMatrix>").length - 1, caps.body());
    assertFalse(caps.body().contains("GoogleMapsCompatible"), caps.body());
  }
}
