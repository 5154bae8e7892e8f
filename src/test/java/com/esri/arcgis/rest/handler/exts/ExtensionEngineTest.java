/*
 * Exercises the CitySearch extension of the WorldCities map service. f=schema lists its two
 * operations, and nearest answers one city feature for a point, Tokyo for 140, 35 and Sydney for
 * 150, -30.
 */
package com.esri.arcgis.rest.handler.exts;

import static com.esri.arcgis.rest.framework.RestAppTest.json;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.esri.arcgis.rest.framework.RestAppTest;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The CitySearch server object extension of Samples/WorldCities: schema and its operations over the cities. */
class ExtensionEngineTest {
  static final String EXT = "/services/Samples/WorldCities/MapServer/exts/CitySearch";

  @BeforeAll
  static void up() throws Exception { RestAppTest.start(); }

  @Test
  void schemaAndOperations() throws Exception {
    assertEquals(2, json(EXT + "?f=schema").getJSONArray("operations").length());
    assertEquals("Tokyo", json(EXT + "/nearest?f=json&x=140&y=35").getJSONObject("feature").getJSONObject("attributes").getString("CITY_NAME"));
    assertEquals("Sydney", json(EXT + "/nearest?f=json&x=150&y=-30").getJSONObject("feature").getJSONObject("attributes").getString("CITY_NAME"));
  }
}
