package com.esri.arcgis.rest.handler.mapserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.rest.framework.RestAppTest;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** KML regions of a cached map: a KMZ of the region's tiles and links to the regions below, in WGS 84. */
public class MapImageKMZHandlerTest {

  @BeforeAll
  static void up() throws Exception {
    RestAppTest.start();
  }

  static String kml(String path) throws Exception {
    HttpResponse<byte[]> res = RestAppTest.bytes(path);
    assertEquals(200, res.statusCode());
    assertEquals("application/vnd.google-earth.kmz", res.headers().firstValue("Content-Type").orElse(""));
    try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(res.body()))) {
      assertTrue(zip.getNextEntry().getName().endsWith(".kml"));
      return new String(zip.readAllBytes());
    }
  }

  @Test
  void regionGivesItsTilesAndTheRegionsOfTheNextLevelInWgs84() throws Exception {
    String kml = kml("/services/Cached/World/MapServer/kml/regions/1-0-1.kmz");
    // tile 1/0/1 of Web Mercator is the north-east quarter: longitudes 0 to 180, latitudes 0 to 85.05
    java.util.regex.Matcher box = java.util.regex.Pattern.compile("<north>([^<]+)</north><south>([^<]+)</south><east>([^<]+)</east><west>([^<]+)</west>").matcher(kml);
    assertTrue(box.find(), kml);
    assertEquals(85.0511, Double.parseDouble(box.group(1)), 1e-4);
    assertEquals(0, Double.parseDouble(box.group(2)), 1e-6);
    assertEquals(180, Double.parseDouble(box.group(3)), 1e-6);
    assertEquals(0, Double.parseDouble(box.group(4)), 1e-6);
    // its tile, and those of the two levels below it
    assertTrue(kml.contains("/tile/1/0/1<") && kml.contains("/tile/2/1/3<"), kml);
    assertTrue(!kml.contains("/tile/2/0/4<"), kml);
  }

  @Test
  void serviceRegionLinksTheRegionsOfItsClosestLevel() throws Exception {
    String kml = kml("/services/Cached/World/MapServer/kml/regions");
    assertTrue(kml.contains("kml/regions/"), kml);
  }
}
