/*
 * Reads the big-data catalog of Samples/Trips through the started server. The root lists two
 * children, the trips dataset answers as a featureClass with two fields, and the manifest names
 * two datasets.
 */
package com.esri.arcgis.rest.handler.bigdatacatalogserver;

import static com.esri.arcgis.rest.framework.RestAppTest.json;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.esri.arcgis.rest.framework.RestAppTest;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Samples/Trips: the datasets of the big-data file share registered as a data item of the site. */
class BigDataCatalogEngineTest {
  static final String BD = "/services/Samples/Trips/BigDataCatalogServer";

  @BeforeAll
  static void up() throws Exception { RestAppTest.start(); }

  @Test
  void catalogDatasetAndManifest() throws Exception {
    assertEquals(2, json(BD + "?f=json").getJSONArray("children").length());
    JSONObject trips = json(BD + "/trips?f=json");
    assertEquals("featureClass", trips.getString("type"));
    assertEquals(2, trips.getJSONArray("fields").length());
    assertEquals(2, json(BD + "/manifest?f=json").getJSONArray("datasets").length());
  }
}
