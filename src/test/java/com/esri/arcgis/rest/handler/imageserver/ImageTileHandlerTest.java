package com.esri.arcgis.rest.handler.imageserver;

import static com.esri.arcgis.rest.framework.RestAppTest.get;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.esri.arcgis.rest.framework.RestAppTest;
import com.esri.arcgis.rest.handler.SampleCaches;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Cached image tiles, read from the sample's exploded JPEG cache. */
public class ImageTileHandlerTest {

  static final String IMAGERY = "/services/Cached/Imagery/ImageServer";

  @BeforeAll
  static void up() throws Exception {
    SampleCaches.ensure();
    RestAppTest.start();
  }

  @Test
  void tileComesWithETagAndAnUnchangedTileGives304() throws Exception {
    HttpResponse<String> tile = get(IMAGERY + "/tile/1/0/3");
    assertEquals(200, tile.statusCode());
    assertEquals("image/jpeg", tile.headers().firstValue("Content-Type").orElse(""));
    assertEquals(304, get(IMAGERY + "/tile/1/0/3", "If-None-Match", tile.headers().firstValue("ETag").orElseThrow()).statusCode());
  }

  @Test
  void missingTileGivesTheBlankJpegTileOr404() throws Exception {
    HttpResponse<String> blank = get(IMAGERY + "/tile/1/1/3");
    assertEquals(200, blank.statusCode());
    assertEquals("image/jpeg", blank.headers().firstValue("Content-Type").orElse(""));
    assertEquals("true", blank.headers().firstValue("blank-tile").orElse(""));
    assertEquals(404, RestAppTest.json(IMAGERY + "/tile/1/1/3?blankTile=false&f=json").getJSONObject("error").getInt("code"));
  }
}
