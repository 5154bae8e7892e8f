/*
 * Calls the CityStats service of a custom type through the started server. The root reports ten
 * stored features, and statistics over POP answers their maximum. A statistics request without
 * field answers an error object whose message names the missing parameter.
 */
package com.esri.arcgis.rest.handler.custom;

import static com.esri.arcgis.rest.framework.RestAppTest.json;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.esri.arcgis.rest.framework.RestAppTest;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Samples/CityStats, a service of the custom type CityStatsServer registered in the site's type registry. */
class CustomServerObjectEngineTest {
  static final String CS = "/services/Samples/CityStats/CityStatsServer";

  @BeforeAll
  static void up() throws Exception { RestAppTest.start(); }

  @Test
  void operationsRunOverTheStoredFeatures() throws Exception {
    assertEquals(10, json(CS + "?f=json").getInt("featureCount"));
    assertEquals(13960000, json(CS + "/statistics?f=json&field=POP").getDouble("max"), 0);
    assertEquals("'field' parameter not specified", json(CS + "/statistics?f=json").getJSONObject("error").getString("message"));
  }
}
