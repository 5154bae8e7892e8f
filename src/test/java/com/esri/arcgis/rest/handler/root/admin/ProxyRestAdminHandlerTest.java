/*
 * Drives two admin features with a token from adminToken. The first is webhooks that are created,
 * listed, read and deleted through the admin proxy. The second is the edit metrics that getEdits
 * gathers from applyEdits and deleteFeatures calls. Each test removes what it adds: the webhook in
 * a finally block, and each feature right after it is added.
 */
package com.esri.arcgis.rest.handler.root.admin;

import static com.esri.arcgis.rest.framework.RestAppTest.adminToken;
import static com.esri.arcgis.rest.framework.RestAppTest.json;
import static com.esri.arcgis.rest.framework.RestAppTest.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.rest.framework.RestAppTest;

import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The REST admin's webhooks proxy to the site's admin API, and the feature-edit metrics. */
class ProxyRestAdminHandlerTest {

  static final String HOOKS = "/admin/services/Hosted/Parks/FeatureServer/webhooks";

  @BeforeAll
  static void up() throws Exception {
    RestAppTest.start();
  }

  @Test
  void webhookCreatedThroughTheProxyIsListedThroughIt() throws Exception {
    String token = adminToken();
    JSONObject hook = new JSONObject(post(HOOKS + "/create?f=json&token=" + token, Map.of("name", "edits",
        "hookUrl", "https://hooks.example.invalid/parks", "changeTypes", "FeaturesCreated")).body());
    String id = hook.getString("id");
    // The finally block deletes the webhook even if a check fails, and asserting success there
    // makes a failed delete fail the test.
    try {
      assertTrue(json(HOOKS + "?f=json&token=" + token).getJSONArray("webhooks").toString().contains(id));
      assertEquals("edits", json(HOOKS + "/" + id + "?f=json&token=" + token).getString("name"));
    } finally {
      assertEquals("success", new JSONObject(post(HOOKS + "/" + id + "/delete?f=json&token=" + token, Map.of()).body()).getString("status"));
    }
    assertFalse(json(HOOKS + "?f=json&token=" + token).getJSONArray("webhooks").toString().contains(id));
    // A create with only a name is refused, and this answer puts code at the top level, not under
    // error.
    assertEquals(400, new JSONObject(post(HOOKS + "/create?f=json&token=" + token, Map.of("name", "x")).body()).getInt("code"));
  }

  @Test
  void getEditsRecordsLayerAndServiceLevelApplyEdits() throws Exception {
    String token = adminToken();
    // reset=true clears the recorded edits, so only the adds and deletes below are counted.
    json("/admin/services/getEdits?f=json&reset=true&token=" + token);
    JSONObject res = new JSONObject(post("/services/Hosted/Parks/FeatureServer/1/applyEdits", Map.of("f", "json",
        "adds", "[{\"attributes\":{\"PARK_ID\":5,\"INSPECTOR\":\"Dee\",\"RESULT\":\"pass\"}}]")).body());
    int id = res.getJSONArray("addResults").getJSONObject(0).getInt("objectId");
    // The delete is recorded too, so the Parks entry checked below must hold both an add and a
    // delete.
    post("/services/Hosted/Parks/FeatureServer/1/applyEdits", Map.of("f", "json", "deletes", String.valueOf(id)));
    // a service-level applyEdits answers an array of per-layer results
    org.json.JSONArray sensors = new org.json.JSONArray(post("/services/Hosted/Sensors/FeatureServer/applyEdits", Map.of("f", "json",
        "edits", "[{\"id\":0,\"adds\":[{\"attributes\":{\"STATION\":\"T-1\",\"PM25\":3}}]}]")).body());
    // The array holds one result per layer in the order given, so index 0 is layer 0.
    int sid = sensors.getJSONObject(0).getJSONArray("addResults").getJSONObject(0).getInt("objectId");
    // A layer-level deleteFeatures removes the reading again, and only its add is asserted below.
    post("/services/Hosted/Sensors/FeatureServer/0/deleteFeatures", Map.of("f", "json", "objectIds", String.valueOf(sid)));
    JSONObject edits = json("/admin/services/getEdits?f=json&token=" + token);
    // getEdits groups its records under one key per service, and the key strings are used as they
    // stand.
    JSONObject parks = edits.getJSONObject("a1b2c3d4e5f60718293a4b5c6d7e8f90");
    assertTrue(parks.has("add") && parks.has("delete"), edits.toString());
    assertTrue(edits.getJSONObject("0f1e2d3c4b5a69788796a5b4c3d2e1f0").has("add"), edits.toString());
  }
}
