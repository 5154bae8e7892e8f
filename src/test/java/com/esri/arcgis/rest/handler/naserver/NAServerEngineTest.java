/*
 * Solves routes, closest facilities and an OD cost matrix over the street grid of one NAServer.
 * Stops, barriers, incidents, facilities, origins and destinations are passed as
 * longitude,latitude pairs separated by semicolons. Apart from the worked length of two grid
 * streets, the assertions compare lengths and counts of the returned features instead of exact
 * geometry.
 */
package com.esri.arcgis.rest.handler.naserver;

import static com.esri.arcgis.rest.framework.RestAppTest.get;
import static com.esri.arcgis.rest.framework.RestAppTest.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.rest.framework.RestAppTest;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Network analysis over the stored street grid of Samples/Routing (NAServer extension of its map service). */
class NAServerEngineTest {
  static final String NA = "/services/Samples/Routing/NAServer";

  @BeforeAll
  static void up() throws Exception { RestAppTest.start(); }

  @Test
  void routeFollowsTheShortestPathBetweenTheStops() throws Exception {
    // These two stops lie 0.01 degrees apart on one street, so the route is a single segment of
    // two vertices, while the far pair also moves north and is longer.
    JSONObject near = json(NA + "/Route/solve?f=json&stops=2.33,48.85;2.34,48.85").getJSONObject("routes").getJSONArray("features").getJSONObject(0);
    JSONObject far = json(NA + "/Route/solve?f=json&stops=2.33,48.85;2.35,48.87").getJSONObject("routes").getJSONArray("features").getJSONObject(0);
    assertEquals(2, near.getJSONObject("geometry").getJSONArray("paths").getJSONArray(0).length());
    assertTrue(far.getJSONObject("attributes").getDouble("Total_Length") > near.getJSONObject("attributes").getDouble("Total_Length"));
    double open = json(NA + "/Route/solve?f=json&stops=2.33,48.85;2.35,48.85").getJSONObject("routes").getJSONArray("features").getJSONObject(0).getJSONObject("attributes").getDouble("Total_Length");
    // two east-west streets of 0.01 degrees at 48.85 N on the WGS 84 ellipsoid: 2 x 0.7339 km
    assertEquals(1.4678, open, 0.001);
    // A point barrier on the middle node blocks the straight way along 48.85 N, so the solver must
    // detour and the length grows.
    double closed = json(NA + "/Route/solve?f=json&stops=2.33,48.85;2.35,48.85&barriers=2.34,48.85").getJSONObject("routes").getJSONArray("features").getJSONObject(0).getJSONObject("attributes").getDouble("Total_Length");
    assertTrue(closed > open);
    // Directions for the far route come back as six features in the first directions entry.
    assertEquals(6, json(NA + "/Route/solve?f=json&returnDirections=true&stops=2.33,48.85;2.35,48.87").getJSONArray("directions").getJSONObject(0).getJSONArray("features").length());
    assertEquals("esriNAServerRouteLayer", json(NA + "/Route?f=json").getString("layerType"));
    // An unknown layer name gives a body that names the LAYER_NOT_EXIST error instead of a layer.
    assertTrue(get(NA + "/NoLayer?f=json").body().contains("LAYER_NOT_EXIST"));
  }

  @Test
  void stopsOnOneStreetNodeMakeARouteOfLengthZero() throws Exception {
    // The second stop is 0.0001 degrees from the first, so both fall on the same node, yet the
    // path still holds two points.
    JSONObject route = json(NA + "/Route/solve?f=json&stops=2.33,48.85;2.3301,48.8501").getJSONObject("routes").getJSONArray("features").getJSONObject(0);
    assertEquals(0, route.getJSONObject("attributes").getDouble("Total_Length"), 0);
    assertEquals(2, route.getJSONObject("geometry").getJSONArray("paths").getJSONArray(0).length());
  }

  @Test
  void closestFacilityPicksTheNearerFacility() throws Exception {
    JSONObject r = json(NA + "/ClosestFacility/solveClosestFacility?f=json&incidents=2.33,48.85&facilities=2.35,48.87;2.34,48.85")
        .getJSONObject("routes").getJSONArray("features").getJSONObject(0);
    // FacilityID counts from 1 in the order given, so 2 is the facility at 2.34,48.85, one street
    // away, and not the far one.
    assertEquals(2, r.getJSONObject("attributes").getInt("FacilityID"));
    // One origin by two destinations gives two OD lines.
    assertEquals(2, json(NA + "/ODCostMatrix/solveODCostMatrix?f=json&origins=2.33,48.85&destinations=2.35,48.87;2.34,48.85").getJSONObject("odLines").getJSONArray("features").length());
  }
}
