/*
 * Exercises change export and import on layer 0 of a MobileServer, against the one app started
 * before the tests. The main test counts the seeded updates and replica features, then posts an
 * add, an update and a delete. It reads these back as changes since a timestamp taken just before
 * the post, and finally checks that object ids are not reused once the highest is deleted. The
 * edits are not undone, so the layer stays changed for the rest of the run.
 */
package com.esri.arcgis.rest.handler.mobileserver;

import static com.esri.arcgis.rest.framework.RestAppTest.json;
import static com.esri.arcgis.rest.framework.RestAppTest.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.rest.framework.RestAppTest;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The MobileServer extension of Samples/Inspections: layers, change export since a date, replicas. */
class MobileServerEngineTest {
  static final String MS = "/services/Samples/Inspections/MobileServer";

  @BeforeAll
  static void up() throws Exception { RestAppTest.start(); }

  @Test
  void layerChangesSinceTheLastSyncAndImportedChanges() throws Exception {
    assertEquals("Inspections", json(MS + "/0?f=json").getString("name"));
    // lastSyncDate=0 reports every recorded update, two in the seed data, and the later date on
    // the next line leaves one of them.
    assertEquals(2, json(MS + "/0/exportChanges?f=json&lastSyncDate=0").getJSONArray("updates").length());
    assertEquals(1, json(MS + "/0/exportChanges?f=json&lastSyncDate=1710000000000").getJSONArray("updates").length());
    assertEquals(2, json(MS + "/generateReplica?f=json&layers=0").getJSONArray("layers").getJSONObject(0).getJSONArray("features").length());
    // One millisecond before now, so every change imported below counts as later than this sync
    // date.
    long before = System.currentTimeMillis() - 1;
    String changes = "{\"adds\":[{\"attributes\":{\"SITE\":\"Quay C\",\"STATUS\":\"Open\"},\"geometry\":{\"x\":2.35,\"y\":48.86}}],"
        + "\"updates\":[{\"attributes\":{\"OBJECTID\":2,\"STATUS\":\"Done\"}}],\"deletes\":[1]}";
    JSONObject r = new JSONObject(post(MS + "/0/importChanges", java.util.Map.of("f", "json", "changes", changes)).body());
    // The seed holds ids 1 and 2, so the added feature takes 3.
    assertEquals(3, r.getJSONArray("addedObjectIds").getInt(0));
    JSONObject since = json(MS + "/0/exportChanges?f=json&lastSyncDate=" + before);
    assertEquals("Quay C", since.getJSONArray("adds").getJSONObject(0).getJSONObject("attributes").getString("SITE"));
    assertEquals("Done", since.getJSONArray("updates").getJSONObject(0).getJSONObject("attributes").getString("STATUS"));
    assertEquals("[1]", since.getJSONArray("deletes").toString());
    // One add and one delete leave the replica at 2 features, ids 2 and 3.
    assertEquals(2, json(MS + "/generateReplica?f=json&layers=0").getJSONArray("layers").getJSONObject(0).getJSONArray("features").length());
    // the highest id (3) deleted: the next add takes 4, not 3 again
    post(MS + "/0/importChanges", java.util.Map.of("f", "json", "changes", "{\"deletes\":[3]}"));
    assertEquals(4, new JSONObject(post(MS + "/0/importChanges", java.util.Map.of("f", "json", "changes", "{\"adds\":[{\"attributes\":{\"SITE\":\"Quay D\"}}]}")).body()).getJSONArray("addedObjectIds").getInt(0));
    since = json(MS + "/0/exportChanges?f=json&lastSyncDate=" + before);
    assertEquals(4, since.getJSONArray("adds").getJSONObject(0).getJSONObject("attributes").getInt("OBJECTID"));
    // Id 3 was added and then deleted after the sync date, so it is reported with 1 among the
    // deletes; a set compares them in any order.
    assertEquals(java.util.Set.of(1, 3), new java.util.HashSet<>(since.getJSONArray("deletes").toList()));
  }

  @Test
  void serviceResourceComesWithItsETag() throws Exception {
    assertTrue(RestAppTest.get(MS + "?f=json").headers().firstValue("ETag").isPresent());
  }
}
