/*
 * Runs map service operations of Samples/WorldCities against its stored layers: cities in layer 0
 * and countries in layer 1. It also covers the cached World, Imagery, Tiles and Streets services
 * and the Pickups service, all through the test app started once before the class. Most tests read
 * JSON through json and raw answers through get or bytes. Export-tile tests submit a job, poll it
 * with finished until it ends, then list the package it wrote with packageEntries. Expected values
 * come from the stored data; for example, Cairo, Sao Paulo and Tokyo are the cities with POP above
 * 9000000.
 */
package com.esri.arcgis.rest.handler.mapserver;

import static com.esri.arcgis.rest.framework.RestAppTest.get;
import static com.esri.arcgis.rest.framework.RestAppTest.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.rest.framework.RestAppTest;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Map service operations answered by the engine stand-in from the stored layers of Samples/WorldCities. */
class MapServerEngineTest {
  /**
   * Service path that operations and layer ids are appended to.
   */
  static final String MAP = "/services/Samples/WorldCities/MapServer";

  @BeforeAll
  static void up() throws Exception { RestAppTest.start(); }

  /**
   * URL-encodes a query value such as a where clause or a JSON parameter; spaces become +.
   */
  static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

  @Test
  void exportGivesAnImageOfTheAskedSize() throws Exception {
    // The same bbox is asked at two widths, so the answered width must follow the requested size;
    // f=json answers a description whose href points into the output directory.
    for (int w : new int[] {200, 300}) {
      JSONObject o = json(MAP + "/export?f=json&bbox=-10,35,20,55&size=" + w + ",100");
      assertEquals(w, o.getInt("width"));
      assertTrue(o.getString("href").contains("/directories/arcgisoutput/"));
    }
    // f=image answers the PNG itself instead of a description.
    assertEquals("image/png", get(MAP + "/export?f=image&bbox=-10,35,20,55&size=50,50").headers().firstValue("Content-Type").orElse(""));
  }

  static int pixelAtParis(String layers) throws Exception {
    byte[] png = RestAppTest.bytes(MAP + "/export?f=image&bbox=-10,35,20,55&size=300,200&layers=" + layers).body();
    // A 300x200 image of -10..20 by 35..55 is 0.1 degree per pixel, so pixel (123, 61) sits at x =
    // -10 + 12.3 = 2.3 and y = 55 - 6.1 = 48.9, near Paris; the mask drops alpha so white reads
    // 0xffffff.
    return javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(png)).getRGB(123, 61) & 0xffffff;
  }

  @Test
  void exportDrawsOnlyTheShownLayers() throws Exception {
    // With layer 0 shown the pixel at Paris is drawn over; with only layer 1 shown it stays pure
    // white.
    assertTrue(pixelAtParis("show:0") != 0xffffff);
    assertEquals(0xffffff, pixelAtParis("show:1"));
  }

  @Test
  void identifyFindsTheFeatureAtThePointAndNothingElsewhere() throws Exception {
    // Shared parameters: the whole world on a 400x400 display is 0.9 degree per pixel across, so 3
    // pixels of tolerance span 2.7 degrees in x; layers=all:0 searches layer 0.
    String common = "&geometryType=esriGeometryPoint&tolerance=3&mapExtent=-180,-90,180,90&imageDisplay=400,400,96&layers=all:0";
    JSONArray hit = json(MAP + "/identify?f=json&geometry=2.35,48.86" + common).getJSONArray("results");
    assertEquals(1, hit.length());
    assertEquals("Paris", hit.getJSONObject(0).getString("value"));
    // The point 100,0 is far from every city, so nothing is found.
    assertEquals(0, json(MAP + "/identify?f=json&geometry=100,0" + common).getJSONArray("results").length());
    // The same point given in Web Mercator with sr=3857 still finds Paris, and the answered
    // geometry is in metres too.
    JSONObject merc = json(MAP + "/identify?f=json&sr=3857&geometry=261600.8,6251139.6&geometryType=esriGeometryPoint&tolerance=3&imageDisplay=400,400,96&layers=all:0"
        + "&mapExtent=-20037508,-20037508,20037508,20037508").getJSONArray("results").getJSONObject(0);
    assertEquals("Paris", merc.getString("value"));
    assertEquals(261600.8, merc.getJSONObject("geometry").getDouble("x"), 0.1);
    // Without mapExtent, identify answers an error that names the missing parameter.
    assertTrue(json(MAP + "/identify?f=json&geometry=2.35,48.86").getJSONObject("error").getString("message").contains("mapExtent"));
  }

  @Test
  void findMatchesTheSearchTextInTheSearchFields() throws Exception {
    // 'ond' is found inside London; with contains=false the same fragment finds nothing.
    JSONArray r = json(MAP + "/find?f=json&searchText=ond&layers=0&searchFields=CITY_NAME").getJSONArray("results");
    assertEquals(1, r.length());
    assertEquals("London", r.getJSONObject(0).getString("value"));
    assertEquals(0, json(MAP + "/find?f=json&searchText=ond&layers=0&contains=false").getJSONArray("results").length());
  }

  @Test
  void legendGivesTheEntriesOfTheStoredRenderers() throws Exception {
    // Legend of every layer with 12x12 swatches; entry 1 of layers holds the country renderer's
    // entries.
    JSONArray layers = json(MAP + "/legend?f=json&size=12,12").getJSONArray("layers");
    JSONArray countries = layers.getJSONObject(1).getJSONArray("legend");
    assertEquals("France", countries.getJSONObject(0).getString("label"));
    assertEquals(12, countries.getJSONObject(0).getInt("width"));
    // Layer 0's renderer has two legend entries.
    assertEquals(2, json(MAP + "/queryLegends?f=json&layers=0").getJSONArray("layers").getJSONObject(0).getJSONArray("legend").length());
    // only the cities lie in a box over the Pacific
    assertEquals(1, json(MAP + "/queryLegends?f=json&returnVisibleOnly=true&bbox=100,-40,160,40").getJSONArray("layers").length());
    // A legend entry's url is a key, served as a PNG under the layer's images path.
    String key = json(MAP + "/legend?f=json").getJSONArray("layers").getJSONObject(1).getJSONArray("legend").getJSONObject(1).getString("url");
    assertEquals("image/png", get(MAP + "/1/images/" + key).headers().firstValue("Content-Type").orElse(""));
  }

  @Test
  void layerQueriesKeepTheFeaturesThatMeetTheGeometry() throws Exception {
    // The envelope -10,35 to 30,60 holds cities 1 to 5, returned as ids only.
    assertEquals("[1,2,3,4,5]", json(MAP + "/0/query?f=json&returnIdsOnly=true&geometryType=esriGeometryEnvelope&geometry=-10,35,30,60").getJSONArray("objectIds").toString());
    // A point inside Italy's polygon finds that country.
    assertEquals("Italy", json(MAP + "/1/query?f=json&geometryType=esriGeometryPoint&geometry=12.5,41.9").getJSONArray("features").getJSONObject(0).getJSONObject("attributes").getString("NAME"));
    // A JSON point in Web Mercator (inSR=3857) at Paris falls in France and in no other country.
    JSONArray paris = json(MAP + "/1/query?f=json&inSR=3857&geometry=" + enc("{\"x\":261600.8,\"y\":6251139.6}")).getJSONArray("features");
    assertEquals("France", paris.getJSONObject(0).getJSONObject("attributes").getString("NAME"));
    assertEquals(1, paris.length());
    // With the point as query geometry, Within finds the one country around it, while Contains
    // finds none.
    assertEquals(1, json(MAP + "/1/query?f=json&spatialRel=esriSpatialRelWithin&geometry=2.35,48.86").getJSONArray("features").length());
    assertEquals(0, json(MAP + "/1/query?f=json&spatialRel=esriSpatialRelContains&geometry=2.35,48.86").getJSONArray("features").length());
    // GeoJSON output; two cities lie in the box over the Pacific.
    assertEquals(2, json(MAP + "/0/query?f=geojson&geometry=100,-40,160,40").getJSONArray("features").length());
    // The dynamic layer is given as JSON whose source is map layer 0.
    String layer = "&layer=" + enc("{\"id\":7,\"source\":{\"type\":\"mapLayer\",\"mapLayerId\":0}}");
    assertEquals("Tokyo", json(MAP + "/dynamicLayer/query?f=json&geometry=100,0,160,40" + layer).getJSONArray("features").getJSONObject(0).getJSONObject("attributes").getString("CITY_NAME"));
  }

  @Test
  void queryLegendsDrawsTheSwatchesAtTheAskedSize() throws Exception {
    // The asked size 30x10 comes back as the entry's width and height.
    JSONObject entry = json(MAP + "/queryLegends?f=json&layers=1&size=30,10").getJSONArray("layers").getJSONObject(0).getJSONArray("legend").getJSONObject(0);
    assertEquals(30, entry.getInt("width"));
    assertEquals(10, entry.getInt("height"));
  }

  @Test
  void theCachedMapHasALegendOfItsLayers() throws Exception {
    // The cached World map answers a legend both in JSON and as an HTML page.
    JSONObject world = json("/services/Cached/World/MapServer/legend?f=json").getJSONArray("layers").getJSONObject(0);
    assertEquals("World", world.getString("layerName"));
    assertEquals("Land", world.getJSONArray("legend").getJSONObject(0).getString("label"));
    assertEquals(200, get("/services/Cached/World/MapServer/legend?f=html").statusCode());
  }

  @Test
  void serviceQueriesDescribeTheAskedLayers() throws Exception {
    // queryDataElements of layer 1 reports its three features; layers are given as a JSON array.
    JSONObject de = json(MAP + "/queryDataElements?f=json&layers=" + enc("[1]")).getJSONArray("layers").getJSONObject(0);
    assertEquals(3, de.getInt("featureCount"));
    assertEquals(1, json(MAP + "/queryDomains?f=json&layers=" + enc("[0]")).getJSONArray("layers").length());
    assertTrue(json(MAP + "/cacheInfo?f=json").has("spatialReferenceDomain"));
    // The layers resource lists both layers of the service.
    assertEquals(2, json(MAP + "/layers?f=json").getJSONArray("layers").length());
  }

  @Test
  void layerOperationsWorkOnTheStoredFeatures() throws Exception {
    // The three cities over 9000000 are counted.
    assertEquals(3, json(MAP + "/0/getEstimates?f=json&where=" + enc("POP>9000000")).getInt("count"));
    // outFields in lower case is answered under the layer's own field name, and only that field is
    // kept.
    assertEquals("{\"CITY_NAME\":\"Rome\"}", json(MAP + "/0/query?f=json&outFields=city_name&where=" + enc("CITY_NAME='Rome'")).getJSONArray("features").getJSONObject(0).getJSONObject("attributes").toString());
    JSONObject geo = json(MAP + "/0/query?f=geojson&where=" + enc("CITY_NAME='Rome'"));
    assertEquals("FeatureCollection", geo.getString("type"));
    assertEquals(12.5, geo.getJSONArray("features").getJSONObject(0).getJSONObject("geometry").getJSONArray("coordinates").getDouble(0), 0);
    // The sum over the three cities: 9540000 + 12330000 + 13960000 = 35830000.
    JSONObject an = json(MAP + "/0/queryAnalytic?f=json&where=" + enc("POP>9000000") + "&outAnalytics=" + enc("[{\"analyticType\":\"sum\",\"onAnalyticField\":\"POP\",\"outAnalyticFieldName\":\"TOTAL\"}]"));
    assertEquals(35830000, an.getJSONArray("features").getJSONObject(0).getJSONObject("attributes").getDouble("TOTAL"), 0);
    // computed on all fields (POP, COUNTRY), then cut to the outFields asked
    JSONObject byCountry = json(MAP + "/0/queryAnalytic?f=json&outFields=city_name&where=" + enc("POP>9000000") + "&outAnalytics="
        + enc("[{\"analyticType\":\"sum\",\"onAnalyticField\":\"POP\",\"outAnalyticFieldName\":\"TOTAL\",\"analyticParameters\":{\"partitionBy\":\"COUNTRY, CITY_NAME\"}}]"));
    // Partitioned by country and city, each row sums one city; row 1 holds Tokyo's 13960000.
    assertEquals(13960000, byCountry.getJSONArray("features").getJSONObject(1).getJSONObject("attributes").getDouble("TOTAL"), 0);
    assertEquals(java.util.Set.of("CITY_NAME", "TOTAL"), byCountry.getJSONArray("features").getJSONObject(1).getJSONObject("attributes").keySet());
    // POP>9000000: Cairo 9540000, Sao Paulo 12330000, Tokyo 13960000
    JSONObject r = json(MAP + "/0/generateRenderer?f=json&where=" + enc("POP>9000000") + "&classificationDef=" + enc("{\"type\":\"classBreaksDef\",\"classificationField\":\"POP\",\"breakCount\":2}"));
    // The minimum is Cairo's 9540000, and the first of two classes ends halfway: (9540000 +
    // 13960000) / 2 = 11750000.
    assertEquals(9540000, r.getDouble("minValue"));
    assertEquals(11750000, r.getJSONArray("classBreakInfos").getJSONObject(0).getDouble("classMaxValue"));
    // field names in any case, answered under the layer's own; a field the layer lacks is refused as in where
    assertEquals(9540000, json(MAP + "/0/generateRenderer?f=json&where=" + enc("POP>9000000") + "&classificationDef=" + enc("{\"type\":\"classBreaksDef\",\"classificationField\":\"pop\"}")).getDouble("minValue"));
    JSONObject countries = json(MAP + "/0/generateRenderer?f=json&where=" + enc("POP>9000000") + "&classificationDef=" + enc("{\"type\":\"uniqueValueDef\",\"uniqueValueFields\":[\"country\"]}"));
    // A lower-case field name is answered as COUNTRY, with one unique value for each of the three
    // cities.
    assertEquals("COUNTRY", countries.getString("field1"));
    assertEquals(3, countries.getJSONArray("uniqueValueInfos").length(), countries.toString());
    // A missing field gets the same error in both renderer kinds.
    for (String def : new String[] {"{\"type\":\"uniqueValueDef\",\"uniqueValueFields\":[\"NOFIELD\"]}", "{\"type\":\"classBreaksDef\",\"classificationField\":\"NOFIELD\"}"})
      assertEquals("'Invalid field' parameter is invalid: NOFIELD", json(MAP + "/0/generateRenderer?f=json&classificationDef=" + enc(def)).getJSONObject("error").getString("message"));
    // Through relationship 0, city 4 is related to the country Spain.
    JSONArray rel = json(MAP + "/0/queryRelatedRecords?f=json&objectIds=4&relationshipId=0").getJSONArray("relatedRecordGroups");
    assertEquals("Spain", rel.getJSONObject(0).getJSONArray("relatedRecords").getJSONObject(0).getJSONObject("attributes").getString("NAME"));
    // From country 1 back to its cities: Paris, with OBJECTID kept beside the asked CITY_NAME and
    // no geometry; similar ignores key order.
    JSONObject paris = json(MAP + "/1/queryRelatedRecords?f=json&objectIds=1&relationshipId=0&outFields=city_name&returnGeometry=false")
        .getJSONArray("relatedRecordGroups").getJSONObject(0).getJSONArray("relatedRecords").getJSONObject(0);
    assertTrue(paris.similar(new JSONObject("{\"attributes\":{\"OBJECTID\":1,\"CITY_NAME\":\"Paris\"}}")), paris.toString());
    // Layer 9 does not exist, and the body carries a 404 error code.
    assertEquals(404, new JSONObject(get(MAP + "/9/query?f=json").body()).getJSONObject("error").getInt("code"));
  }

  @Test
  void featuresAttachmentsAndPopups() throws Exception {
    // Feature 3 of layer 0 is Berlin, both read by id and in its popup.
    assertEquals("Berlin", json(MAP + "/0/3?f=json").getJSONObject("feature").getJSONObject("attributes").getString("CITY_NAME"));
    assertTrue(json(MAP + "/0/3/htmlPopup?f=json").getString("content").contains("Berlin"));
    // Feature 1 has the attachment paris.txt, whose content starts with Paris; of features 1 and
    // 2, only one has attachments.
    assertEquals("paris.txt", json(MAP + "/0/1/attachments?f=json").getJSONArray("attachmentInfos").getJSONObject(0).getString("name"));
    assertTrue(get(MAP + "/0/1/attachments/1").body().startsWith("Paris"));
    assertEquals(1, json(MAP + "/0/queryAttachments?f=json&objectIds=1,2").getJSONArray("attachmentGroups").length());
  }

  @Test
  void dynamicLayersReadTheirSourceLayer() throws Exception {
    // With source map layer 1, the dynamic layer answers a where clause on NAME and takes the name
    // Countries.
    String layer = "&layer=" + enc("{\"id\":7,\"source\":{\"type\":\"mapLayer\",\"mapLayerId\":1}}");
    assertEquals(1, json(MAP + "/dynamicLayer/query?f=json&where=" + enc("NAME='Italy'") + layer).getJSONArray("features").length());
    assertEquals("Countries", json(MAP + "/dynamicLayer?f=json" + layer).getString("name"));
  }

  @Test
  void aBigDataMapServiceIsServedByThePluginOfItsProvider() throws Exception {
    String pickups = "/services/Samples/Pickups/MapServer";
    // Pickups answers find and legend from its own data.
    assertEquals("Harlem", json(pickups + "/find?f=json&searchText=Harl&layers=0").getJSONArray("results").getJSONObject(0).getString("value"));
    assertEquals("Pick-up", json(pickups + "/legend?f=json").getJSONArray("layers").getJSONObject(0).getJSONArray("legend").getJSONObject(0).getString("label"));
  }

  static JSONObject finished(String service, String jobId) throws Exception {
    JSONObject job = null;
    // Reads the job status up to 50 times, sleeping 100 ms after each read (about 5 s), and stops
    // at esriJobSucceeded or esriJobFailed; when the tries run out, the last status is answered
    // even if unfinished.
    for (int i = 0; i < 50 && (job == null || !job.getString("jobStatus").matches("esriJob(Succeeded|Failed)")); i++, Thread.sleep(100))
      job = json(service + "/jobs/" + jobId + "?f=json");
    return job;
  }

  /** The entries of the tile package an export job wrote (its out_service_url result, under /directories). */
  static java.util.List<String> packageEntries(String service, String jobId) throws Exception {
    // The out_service_url value is a full URL; only the part from /directories/ on is fetched
    // through the test app.
    String url = json(service + "/jobs/" + jobId + "/results/out_service_url?f=json").getString("value");
    java.util.List<String> names = new java.util.ArrayList<>();
    // Unzips the package in memory and collects the entry names in stored order.
    try (java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(RestAppTest.bytes(url.substring(url.indexOf("/directories/"))).body()))) {
      for (java.util.zip.ZipEntry e; (e = zip.getNextEntry()) != null;) names.add(e.getName());
    }
    return names;
  }

  @Test
  void exportTilesRunsTheCachingServiceTask() throws Exception {
    String world = "/services/Cached/World/MapServer";
    // Job ids of this task end in _et; levels 0-1 hold 1 + 4 = 5 tiles.
    String id = json(world + "/estimateExportTilesSize?f=json&levels=0-1").getString("jobId");
    assertTrue(id.endsWith("_et"));
    assertEquals("esriJobSucceeded", finished(world, id).getString("jobStatus"));
    assertEquals(5, json(world + "/jobs/" + id + "/results/out_estimate?f=json").getJSONObject("value").getInt("totalTilesToExport"));
    // an extent in WGS 84 is projected into the tiling scheme (Web Mercator): the whole world is all 16 tiles of level 2
    String wgs84 = json(world + "/estimateExportTilesSize?f=json&levels=2&exportExtent=" + enc("{\"xmin\":-180,\"ymin\":-90,\"xmax\":180,\"ymax\":90,\"spatialReference\":{\"wkid\":4326}}")).getString("jobId");
    assertEquals("esriJobSucceeded", finished(world, wgs84).getString("jobStatus"));
    assertEquals(16, json(world + "/jobs/" + wgs84 + "/results/out_estimate?f=json").getJSONObject("value").getInt("totalTilesToExport"));
    // an image service's cache (Cached/Imagery, WGS 84): the 2 tiles of level 0
    String imagery = "/services/Cached/Imagery/ImageServer", image = json(imagery + "/estimateExportTilesSize?f=json&levels=0").getString("jobId");
    assertEquals("esriJobSucceeded", finished(imagery, image).getString("jobStatus"));
    assertEquals(2, json(imagery + "/jobs/" + image + "/results/out_estimate?f=json").getJSONObject("value").getInt("totalTilesToExport"));
    // the tiles of level 2 that the extent (x 1e3 to 2e6, y -2e6 to -1e3 in Web Mercator) touches; a new package each
    // run (an identical request finds the package of the last one)
    String export = json(world + "/exportTiles?f=json&run=" + System.nanoTime() + "&levels=2&exportExtent=" + enc("{\"xmin\":1000,\"ymin\":-2000000,\"xmax\":2000000,\"ymax\":-1000}")).getString("jobId");
    // Level 2 tiles are about 10018754 m wide from the top-left corner at ±20037508 m, so x
    // 1000..2000000 and y -1000..-2000000 both fall in index 2, giving the single tile
    // R00000002C00000002.
    assertEquals("esriJobSucceeded", finished(world, export).getString("jobStatus"));
    assertEquals(java.util.List.of("conf.json", "tile/L02/R00000002C00000002.png"), packageEntries(world, export));
    String tiles = "/services/Cached/Tiles/MapServer";
    // The export from Cached/Tiles is accepted as a job, but the job fails.
    JSONObject notAllowed = finished(tiles, json(tiles + "/exportTiles?f=json&levels=0").getString("jobId"));
    assertEquals("esriJobFailed", notAllowed.getString("jobStatus"));
    // The uncached WorldCities service: the job's last message says it has no tile cache.
    JSONObject uncached = finished(MAP, json(MAP + "/estimateExportTilesSize?f=json&levels=0").getString("jobId"));
    JSONArray messages = uncached.getJSONArray("messages");
    assertTrue(messages.getJSONObject(messages.length() - 1).getString("description").contains("has no tile cache"));
  }

  @Test
  void vectorTileExportRunsTheCachingToolsTask() throws Exception {
    String vts = "/services/Cached/Streets/VectorTileServer";
    // Levels 1-3 are asked for; the package holds conf.json plus level 1's tiles at rows 0-1 and
    // columns 0-1.
    String id = json(vts + "/exportTiles?f=json&run=" + System.nanoTime() + "&levels=1-3").getString("jobId");
    assertEquals("esriJobSucceeded", finished(vts, id).getString("jobStatus"));
    // levels 2-3 are not in the cache
    assertEquals(java.util.List.of("conf.json", "tile/L01/R00000000C00000000.pbf", "tile/L01/R00000000C00000001.pbf",
        "tile/L01/R00000001C00000000.pbf", "tile/L01/R00000001C00000001.pbf"), packageEntries(vts, id));
  }
}
