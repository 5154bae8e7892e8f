/*
 * Checks the service name of one relational catalog and how many stored entities it lists: three
 * across the whole catalog, and one when the path narrows the list to a single schema.
 */
package com.esri.arcgis.rest.handler.relationalcatalogserver;

import static com.esri.arcgis.rest.framework.RestAppTest.json;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.esri.arcgis.rest.framework.RestAppTest;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Samples/Stores (provider ADS): the service and its stored entities, all or those of one schema. */
class RelationalCatalogEngineTest {
  static final String RC = "/services/Samples/Stores/RelationalCatalogServer";

  @BeforeAll
  static void up() throws Exception { RestAppTest.start(); }

  @Test
  void entitiesOfTheCatalogOrOfOneSchema() throws Exception {
    assertEquals("Samples/Stores", json(RC + "?f=json").getString("serviceName"));
    assertEquals(3, json(RC + "/entities?f=json").getJSONArray("entities").length());
    // The schema name is the last path segment, here sales.
    assertEquals(1, json(RC + "/entities/sales?f=json").getJSONArray("entities").length());
  }
}
