/*
 * Checks the versions and replicas of the Parcels GeoDataServer and the removal of a replica by
 * POST. RestAppTest.start runs once before the test. The test changes server state, because the
 * unregistered replica no longer appears in later listings.
 */
package com.esri.arcgis.rest.handler.geodataserver;

import static com.esri.arcgis.rest.framework.RestAppTest.json;
import static com.esri.arcgis.rest.framework.RestAppTest.post;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.esri.arcgis.rest.framework.RestAppTest;
import java.util.Map;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Replicas and versions stored for Samples/Parcels. */
class GeodataServerEngineTest {
  static final String GD = "/services/Samples/Parcels/GeoDataServer";

  @BeforeAll
  static void up() throws Exception { RestAppTest.start(); }

  @Test
  void replicasVersionsAndUnregister() throws Exception {
    // The edits version reports sde.DEFAULT as its parent.
    assertEquals("sde.DEFAULT", json(GD + "/versions/edits?f=json").getString("parentVersionName"));
    // An unknown version name gives a JSON error with code 404, not an HTTP failure.
    assertEquals(404, json(GD + "/versions/nothing?f=json").getJSONObject("error").getInt("code"));
    JSONObject office = json(GD + "/replicas/parcels_office?f=json");
    // The count is taken before the POST, so the next check can see that exactly one replica was
    // removed.
    int before = json(GD + "/replicas?f=json").getJSONArray("replicas").length();
    // unregisterReplica takes the replicaID read from the replica's own resource, not the
    // replica's name.
    assertEquals(200, post(GD + "/unregisterReplica", Map.of("f", "json", "replicaID", office.getString("replicaID"))).statusCode());
    assertEquals(before - 1, json(GD + "/replicas?f=json").getJSONArray("replicas").length());
  }
}
