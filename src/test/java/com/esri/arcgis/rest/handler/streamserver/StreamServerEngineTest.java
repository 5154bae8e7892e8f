/*
 * Checks that the description of the Samples/Vehicles stream service carries values from its
 * stored layer and properties: the track id field inside timeInfo, and the capabilities string.
 */
package com.esri.arcgis.rest.handler.streamserver;

import static com.esri.arcgis.rest.framework.RestAppTest.json;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.esri.arcgis.rest.framework.RestAppTest;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The stream service description of Samples/Vehicles, built from its stored layer and properties. */
class StreamServerEngineTest {
  @BeforeAll
  static void up() throws Exception { RestAppTest.start(); }

  @Test
  void descriptionCarriesTheStoredLayer() throws Exception {
    JSONObject s = json("/services/Samples/Vehicles/StreamServer?f=json");
    assertEquals("TRACKID", s.getJSONObject("timeInfo").getString("trackIdField"));
    // capabilities is a single comma-separated string compared whole, so the order
    // broadcast,subscribe matters.
    assertEquals("broadcast,subscribe", s.getString("capabilities"));
  }
}
