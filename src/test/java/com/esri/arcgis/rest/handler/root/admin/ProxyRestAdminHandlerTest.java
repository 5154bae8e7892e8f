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
    try {
      assertTrue(json(HOOKS + "?f=json&token=" + token).getJSONArray("webhooks").toString().contains(id));
      assertEquals("edits", json(HOOKS + "/" + id + "?f=json&token=" + token).getString("name"));
    } finally {
      assertEquals("success", new JSONObject(post(HOOKS + "/" + id + "/delete?f=json&token=" + token, Map.of()).body()).getString("status"));
    }
    assertFalse(json(HOOKS + "?f=json&token=" + token).getJSONArray("webhooks").toString().contains(id));
    assertEquals(400, new JSONObject(post(HOOKS + "/create?f=json&token=" + token, Map.of("name", "x")).body()).getInt("code"));
  }

  @Test
  void getEditsRecordsServiceLevelApplyEdits() throws Exception {
    String token = adminToken();
    json("/admin/services/getEdits?f=json&reset=true&token=" + token);
    org.json.JSONArray res = new org.json.JSONArray(post("/services/Hosted/Parks/FeatureServer/applyEdits", Map.of("f", "json",
        "edits", "[{\"id\":1,\"adds\":[{\"attributes\":{\"PARK_ID\":5,\"INSPECTOR\":\"Dee\",\"RESULT\":\"pass\"}}]}]")).body());
    int id = res.getJSONObject(0).getJSONArray("addResults").getJSONObject(0).getInt("objectId");
    post("/services/Hosted/Parks/FeatureServer/1/applyEdits", Map.of("f", "json", "deletes", String.valueOf(id)));
    JSONObject edits = json("/admin/services/getEdits?f=json&token=" + token);
    JSONObject item = edits.getJSONObject("a1b2c3d4e5f60718293a4b5c6d7e8f90");
    assertTrue(item.has("add") && item.has("delete"), edits.toString());
  }
}
