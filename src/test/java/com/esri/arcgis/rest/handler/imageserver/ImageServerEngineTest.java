/*
 * Checks ImageServer operations on the Samples/Elevation rasters: export, KMZ overlay, identify
 * and samples, statistics and histograms, catalog items, attribute table and file download.
 * Expected counts follow from two 6 by 6 rasters of 30-degree cells, West and East.
 * RestAppTest.start runs once before the tests, and enc URL-encodes JSON geometries.
 */
package com.esri.arcgis.rest.handler.imageserver;

import static com.esri.arcgis.rest.framework.RestAppTest.get;
import static com.esri.arcgis.rest.framework.RestAppTest.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.rest.framework.RestAppTest;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Image service operations over the stored rasters of Samples/Elevation (30-degree cells, West and East). */
class ImageServerEngineTest {
  static final String IS = "/services/Samples/Elevation/ImageServer";

  @BeforeAll
  static void up() throws Exception { RestAppTest.start(); }

  static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

  @Test
  void exportImageHasTheAskedSizeAndNeedsABbox() throws Exception {
    // The width follows the requested size.
    assertEquals(120, json(IS + "/exportImage?f=json&bbox=-180,-90,180,90&size=120,60").getInt("width"));
    // The requested size is kept even when its shape (30 by 60) does not match the 2:1 bbox.
    assertEquals(30, json(IS + "/exportImage?f=json&bbox=-180,-90,180,90&size=30,60").getInt("width"));
    // With f=image the PNG bytes come back directly, with an image/png content type.
    assertEquals("image/png", get(IS + "/exportImage?f=image&bbox=0,0,10,10&size=20,20&format=png").headers().firstValue("Content-Type").orElse(""));
    // Without bbox the error detail states that it is required.
    assertEquals("bbox must be specified", json(IS + "/exportImage?f=json").getJSONObject("error").getJSONArray("details").getString(0));
  }

  @Test
  void mapImageKmzOverlaysTheExportedImageOverTheGeographicExtent() throws Exception {
    java.net.http.HttpResponse<byte[]> res = RestAppTest.bytes(IS + "/kml/mapImage.kmz");
    assertEquals(200, res.statusCode());
    try (java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(res.body()))) {
      zip.getNextEntry();
      String kml = new String(zip.readAllBytes());
      // The overlay box is the whole world in degrees.
      assertTrue(kml.contains("<north>90.0</north><south>-90.0</south><east>180.0</east><west>-180.0</west>"), kml);
      // the overlay's image, asked for a view as the KML client does
      String href = kml.replaceAll("(?s).*<href>[^<]*(/services/[^<]*)</href>.*", "$1").replace("&amp;", "&");
      assertEquals("image/png", get(href + "&bbox=-180,-90,180,90&size=36,18").headers().firstValue("Content-Type").orElse(""));
    }
  }

  @Test
  void identifyAndSamplesReadTheCellUnderThePoint() throws Exception {
    JSONObject west = json(IS + "/identify?f=json&geometryType=esriGeometryPoint&geometry=-100,10"), east = json(IS + "/identify?f=json&geometryType=esriGeometryPoint&geometry=100,10");
    // Points at 100 W and 100 E fall in different rasters, whose values differ.
    assertNotEquals(west.getString("value"), east.getString("value"));
    // The catalog item behind the western point is the raster named West.
    assertEquals("West", west.getJSONObject("catalogItems").getJSONArray("features").getJSONObject(0).getJSONObject("attributes").getString("Name"));
    JSONArray s = json(IS + "/getSamples?f=json&geometryType=esriGeometryMultipoint&geometry=" + enc("{\"points\":[[-100,10],[100,10]]}")).getJSONArray("samples");
    // getSamples returns one sample per multipoint vertex in order, so index 1 must match identify
    // at the eastern point.
    assertEquals(east.getString("value"), s.getJSONObject(1).getString("value"));
  }

  @Test
  void histogramsAndStatisticsCountTheCellsOfTheArea() throws Exception {
    String area = "&geometryType=esriGeometryEnvelope&geometry=" + enc("{\"xmin\":0,\"ymin\":0,\"xmax\":60,\"ymax\":60}");
    JSONObject stats = json(IS + "/computeStatisticsHistograms?f=json" + area).getJSONArray("statistics").getJSONObject(0);
    // The 0 to 60 degree square covers 2 by 2 cells of 30 degrees, which is 4 cells.
    assertEquals(4, stats.getInt("count"));
    // The service-wide statistics count every cell: two rasters of 36 cells each give 72.
    assertEquals(72, json(IS + "/statistics?f=json").getJSONArray("statistics").getJSONObject(0).getInt("count"));
    // The histogram has as many counts as the bins asked for.
    assertEquals(8, json(IS + "/computeHistograms?f=json&bins=8" + area).getJSONArray("histograms").getJSONObject(0).getJSONArray("counts").length());
  }

  @Test
  void rasterCatalogItems() throws Exception {
    // Catalog items are addressed by raster id, and id 2 is East.
    assertEquals("East", json(IS + "/2?f=json").getJSONObject("attributes").getString("Name"));
    // pixelSizeX is the 30-degree cell size.
    assertEquals(30, json(IS + "/2/info?f=json").getDouble("pixelSizeX"), 0);
    assertEquals("East", json(IS + "/2/info/keyProperties?f=json").getString("Hemisphere"));
    // A raster id that does not exist gives a JSON error with code 404.
    assertEquals(404, json(IS + "/9?f=json").getJSONObject("error").getInt("code"));
    // The where clause on Name selects exactly one catalog item.
    assertTrue(json(IS + "/query?f=json&where=" + enc("Name='East'") + "&returnGeometry=false").getJSONArray("features").length() == 1);
  }

  @Test
  void imageSupportDataHoldsTheStatisticsOfTheRaster() throws Exception {
    // The statistics stored for raster 1 give a minimum of -124.
    assertEquals(-124, json(IS + "/1/info/imageSupportData?f=json").getJSONArray("statistics").getJSONObject(0).getDouble("min"), 0);
  }

  @Test
  void rasterAttributeTableCountsTheCellsOfEachValue() throws Exception {
    JSONArray rows = json(IS + "/rasterAttributeTable?f=json").getJSONArray("features");
    // The first row holds the value -124, which occurs in 2 cells.
    assertEquals(-124, rows.getJSONObject(0).getJSONObject("attributes").getDouble("Value"), 0);
    assertEquals(2, rows.getJSONObject(0).getJSONObject("attributes").getInt("Count"));
    // With the None raster function the table is still built, and its fourth row counts 3 cells.
    assertEquals(3, json(IS + "/rasterAttributeTable?f=json&renderingRule=" + enc("{\"rasterFunction\":\"None\"}")).getJSONArray("features").getJSONObject(3).getJSONObject("attributes").getInt("Count"));
    // The html form of the table is served as well.
    assertEquals(200, get(IS + "/rasterAttributeTable?f=html").statusCode());
  }

  @Test
  void downloadListsTheRasterFilesAndFileStreamsOne() throws Exception {
    // rasterFiles follows the order of rasterIds, so index 1 belongs to raster 2.
    JSONArray files = json(IS + "/download?f=json&rasterIds=1,2").getJSONArray("rasterFiles");
    assertEquals("raster_2.asc", files.getJSONObject(1).getString("id"));
    // The file is returned in Esri ASCII grid form: a 6 by 6 grid whose lower-left corner is at x
    // 0, the East raster.
    assertTrue(get(IS + "/file?id=raster_2.asc").body().startsWith("ncols 6\nnrows 6\nxllcorner 0.0"));
  }
}
