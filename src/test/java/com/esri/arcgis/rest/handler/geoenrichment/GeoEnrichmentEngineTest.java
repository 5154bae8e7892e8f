/*
 * Checks the enrichment service of Utilities/Enrichment. Study areas are sent in the URL and the
 * total population comes back for the stored area that holds them. The population helpers wrap a
 * geometry in a studyAreas array and dig TOTPOP out of the nested reply. The last test skips HTTP
 * and asks AGSConnectorFactory for the service, to check that the provider loads directly.
 */
package com.esri.arcgis.rest.handler.geoenrichment;

import static com.esri.arcgis.rest.framework.RestAppTest.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.rest.framework.RestAppTest;
import com.esri.arcgis.rest.server.AGSConnectorFactory;
import com.esri.arcgis.rest.server.AGSRequest;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Utilities/Enrichment: the provider's REST handler enriches study areas from the stored areas. */
class GeoEnrichmentEngineTest {
  static final String GE = "/services/Utilities/Enrichment/GeoenrichmentServer";

  @BeforeAll
  static void up() throws Exception { RestAppTest.start(); }

  /**
   * Builds a point at the given longitude and latitude 48.85 N, so only x decides which stored
   * area the point falls in.
   */
  static double population(double x) throws Exception {
    return population("{\"x\":" + x + ",\"y\":48.85}");
  }

  static double population(String geometry) throws Exception {
    // The studyAreas JSON holds braces, quotes and colons, so it is URL-encoded before it goes
    // into the query string.
    String areas = URLEncoder.encode("[{\"geometry\":" + geometry + "}]", StandardCharsets.UTF_8);
    // The path through the reply is results[0].value.FeatureSet[0].features[0].attributes.TOTPOP,
    // one study area giving one feature.
    return json(GE + "/Geoenrichment/enrich?f=json&studyAreas=" + areas).getJSONArray("results").getJSONObject(0).getJSONObject("value")
        .getJSONArray("FeatureSet").getJSONObject(0).getJSONArray("features").getJSONObject(0).getJSONObject("attributes").getDouble("TOTPOP");
  }

  @Test
  void enrichTakesTheFiguresOfTheAreaHoldingThePoint() throws Exception {
    // At 2.3 E the point lies in the area holding 1,100,000, and at 2.4 E in one holding
    // 1,050,000.
    assertEquals(1100000, population(2.3), 0);
    assertEquals(1050000, population(2.4), 0);
    // a polygon over the southern half of "Paris West" takes half its figures
    assertEquals(550000, population("{\"rings\":[[[2.22,48.81],[2.22,48.86],[2.35,48.86],[2.35,48.81],[2.22,48.81]]]}"), 1);
    // Without studyAreas the reply is an error whose message names that parameter.
    assertTrue(json(GE + "/Geoenrichment/enrich?f=json").getJSONObject("error").getString("message").contains("studyAreas"));
  }

  @Test
  void connectorLoadsTheGeoEnrichmentProviderWithItsThreeArguments() throws Exception {
    // The request carries only the context URL, so handleRequest answers for the service root.
    AGSRequest r = new AGSRequest.Builder().requestContextUrl(RestAppTest.base).build();
    // Going through the connector checks that the provider is built from its configuration, and
    // serviceDescription is read from its root JSON.
    JSONObject root = AGSConnectorFactory.getConnector().getService("Utilities/Enrichment", "GeoenrichmentServer").handleRequest(r).toResponseJson();
    assertEquals("Enrichment over sample areas.", root.getString("serviceDescription"));
  }
}
