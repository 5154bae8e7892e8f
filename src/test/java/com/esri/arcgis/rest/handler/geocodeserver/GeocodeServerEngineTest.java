/*
 * Exercises the geocode service of Samples/Addresses over HTTP. RestAppTest.start runs once before
 * the tests, and each test then builds a URL under GC and reads the JSON or byte reply through
 * RestAppTest. The tests cover candidate ranking, filtering by extent and by distance, reverse
 * geocoding and the KMZ output.
 */
package com.esri.arcgis.rest.handler.geocodeserver;

import static com.esri.arcgis.rest.framework.RestAppTest.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.rest.framework.RestAppTest;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Geocoding against the address table of Samples/Addresses. */
class GeocodeServerEngineTest {
  static final String GC = "/services/Samples/Addresses/GeocodeServer";

  @BeforeAll
  static void up() throws Exception { RestAppTest.start(); }

  @Test
  void findAddressCandidatesRanksTheMatchingAddresses() throws Exception {
    // Candidates come back ranked, so the first one is the best match, and its x must equal the
    // stored longitude to within 1e-9.
    JSONObject best = json(GC + "/findAddressCandidates?f=json&SingleLine=Pariser+Platz+Berlin").getJSONArray("candidates").getJSONObject(0);
    assertEquals(13.3777, best.getJSONObject("location").getDouble("x"), 1e-9);
    // A search on City alone finds two Paris addresses, which the next two requests then tell
    // apart.
    assertEquals(2, json(GC + "/findAddressCandidates?f=json&City=Paris").getJSONArray("candidates").length());
    // searchExtent reads as xmin,ymin,xmax,ymax (2.28 to 2.31 E, 48.85 to 48.87 N), and only one
    // of the two Paris addresses lies inside it.
    assertEquals(1, json(GC + "/findAddressCandidates?f=json&City=Paris&searchExtent=2.28,48.85,2.31,48.87").getJSONArray("candidates").length());
    // With a location given, the candidates are ordered by their distance from 2.34,48.86, so the
    // one closest to it comes first.
    assertEquals("Place du Carrousel", json(GC + "/findAddressCandidates?f=json&City=Paris&location=2.34,48.86").getJSONArray("candidates").getJSONObject(0).getJSONObject("attributes").getString("Address"));
  }

  @Test
  void reverseGeocodeGivesTheNearestAddress() throws Exception {
    assertEquals("Rome", json(GC + "/reverseGeocode?f=json&location=12.49,41.89").getJSONObject("address").getString("City"));
    // When location is missing, the reply is an error object whose message names the missing
    // parameter rather than an empty result.
    assertTrue(json(GC + "/reverseGeocode?f=json").getJSONObject("error").getString("message").contains("location"));
  }

  @Test
  void candidatesAsKmzArePlacemarks() throws Exception {
    // The KMZ reply is read as raw bytes because it is a zip archive, not text.
    byte[] kmz = RestAppTest.bytes(GC + "/findAddressCandidates?f=kmz&SingleLine=Colosseo").body();
    try (java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(kmz))) {
      // The KML document must be the first entry of the archive.
      assertEquals("doc.kml", zip.getNextEntry().getName());
      String kml = new String(zip.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
      // KML writes its coordinates as longitude,latitude, so x comes before y.
      assertTrue(kml.contains("<coordinates>12.4922,41.8902</coordinates>"), kml);
    }
  }
}
