/*
 * Exercises the REST admin of feature services with a token from adminToken. It covers layer
 * descriptions, updateDefinition, addToDefinition and deleteFromDefinition, the generated map
 * service definition, change tracking cleanup and deleteFeatures by a where clause. Each change is
 * checked through the public service endpoints and then undone, mostly in finally blocks that
 * write a saved value back, because all tests share the one app started before them. Refused
 * updates, without a token or with a viewer's token, must leave the layer unchanged.
 */
package com.esri.arcgis.rest.handler.root.admin.featureserver;

import static com.esri.arcgis.rest.framework.RestAppTest.adminToken;
import static com.esri.arcgis.rest.framework.RestAppTest.json;
import static com.esri.arcgis.rest.framework.RestAppTest.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.rest.framework.RestAppTest;

import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** REST admin of a hosted feature service: describe, and a layer's updateDefinition seen in the layer's description. */
class AdminFeatureServerHandlerTest {

  static final String ADMIN = "/admin/services/Hosted/Parks/FeatureServer";

  @BeforeAll
  static void up() throws Exception {
    RestAppTest.start();
  }

  @Test
  void layerUpdateDefinitionChangesWhatTheLayerDescribes() throws Exception {
    String token = adminToken();
    assertEquals("Parks", json(ADMIN + "/0?f=json&token=" + token).getString("name"));
    assertTrue(json(ADMIN + "/refresh?f=json&token=" + token).getBoolean("success"));
    // Saved so that the finally block can restore the description for the other tests.
    String before = json("/services/Hosted/Parks/FeatureServer/0?f=json").getString("description");
    try {
      JSONObject res = new JSONObject(post(ADMIN + "/0/updateDefinition?f=json&token=" + token,
          Map.of("updateDefinition", "{\"description\":\"Parks, checked\"}")).body());
      assertTrue(res.getBoolean("success"), res.toString());
      assertEquals("Parks, checked", json("/services/Hosted/Parks/FeatureServer/0?f=json").getString("description"));
      // The service stays STARTED after one of its layer definitions changes.
      assertEquals("STARTED", json("/services/Hosted/Parks/FeatureServer/status?f=json").getString("realTimeState"));
    } finally {
      // The restore builds its JSON with JSONObject, so quotes or backslashes in the old
      // description are escaped.
      post(ADMIN + "/0/updateDefinition?f=json&token=" + token,
          Map.of("updateDefinition", new JSONObject().put("description", before).toString()));
    }
  }

  @Test
  void updateDefinitionIsRefusedWithoutAnAdminToken() throws Exception {
    // The viewer logs in, and the value of its agsadmin cookie is used as the token below.
    String viewer = RestAppTest.cookie(post("/admin/login?f=json", Map.of("username", "viewer", "password", "viewer123")), "agsadmin");
    Map<String, String> update = Map.of("updateDefinition", "{\"description\":\"Parks, refused\"}");
    // No token gives 499 and a token without admin rights gives 498; the last line checks that
    // neither attempt wrote the description.
    assertEquals(499, new JSONObject(post(ADMIN + "/0/updateDefinition?f=json", update).body()).getJSONObject("error").getInt("code"));
    assertEquals(498, new JSONObject(post(ADMIN + "/0/updateDefinition?f=json&token=" + viewer, update).body()).getJSONObject("error").getInt("code"));
    assertNotEquals("Parks, refused", json("/services/Hosted/Parks/FeatureServer/0?f=json").getString("description"));
  }

  @Test
  void updateDefinitionPostedWithoutItsParameterLeavesTheRequestsOwnKeysOut() throws Exception {
    String token = adminToken(), layer = "/services/Hosted/Parks/FeatureServer/0?f=json";
    String before = json(layer).getString("description");
    try {
      // Without an updateDefinition parameter, the other form fields make up the definition;
      // callback wraps the answer as cb(...), and token, f and callback must not end up in the
      // layer.
      String res = post(ADMIN + "/0/updateDefinition?token=" + token, Map.of("f", "json", "description", "Parks, seen", "callback", "cb")).body();
      assertTrue(res.startsWith("cb(") && res.contains("\"success\":true"), res);
      JSONObject described = json(layer);
      assertEquals("Parks, seen", described.getString("description"));
      assertFalse(described.has("token") || described.has("f") || described.has("callback"), described.toString());
    } finally {
      post(ADMIN + "/0/updateDefinition?f=json&token=" + token, Map.of("updateDefinition", new JSONObject().put("description", before).toString()));
    }
  }

  @Test
  void generateMapServiceDefinitionTakesTheLayersAndTheirExtents() throws Exception {
    // The generated definition needs no parameters, so an empty form is posted.
    JSONObject def = new JSONObject(post(ADMIN + "/generateMapServiceDefinition?f=json&token=" + adminToken(), Map.of()).body());
    assertEquals("Parks", def.getString("mapName"), def.toString());
    JSONObject extent = def.getJSONArray("layers").getJSONObject(0).getJSONObject("extent");
    // The comparison is exact, so xmin must come back as this very double without rounding.
    assertEquals(-3.6823, extent.getDouble("xmin"));
    assertEquals("Inspections", def.getJSONArray("tables").getJSONObject(0).getString("name"));
  }

  @Test
  void cleanupChangeTrackingDropsOlderChanges() throws Exception {
    String token = adminToken(), fs = "/services/Hosted/Parks/FeatureServer";
    JSONObject added = new JSONObject(post(fs + "/0/addFeatures", Map.of("f", "json", "features", "[{\"attributes\":{\"NAME\":\"Tracked Park\"}}]")).body());
    int id = added.getJSONArray("addResults").getJSONObject(0).getInt("objectId");
    // minServerGen 0 asks for every change recorded, so the new park is in the extract.
    String since = "{\"minServerGen\":0}";
    assertTrue(post(fs + "/extractChanges", Map.of("f", "json", "layers", "0", "serverGens", since)).body().contains("Tracked Park"));
    // Cleaning up below the current generation plus one drops every change recorded so far; for a
    // serverGen of 10, minServerGen 11 drops the park's change, so the same extract no longer
    // holds it.
    long gen = json(fs + "/serverGen?f=json").getJSONObject("serverGens").getLong("serverGen");
    JSONObject res = new JSONObject(post(ADMIN + "/cleanupChangeTracking?f=json&token=" + token,
        Map.of("layers", "0", "minServerGen", String.valueOf(gen + 1))).body());
    assertTrue(res.getBoolean("success"), res.toString());
    assertFalse(post(fs + "/extractChanges", Map.of("f", "json", "layers", "0", "serverGens", since)).body().contains("Tracked Park"));
    // Removes the feature itself, since the cleanup dropped only its tracked change.
    post(fs + "/0/deleteFeatures", Map.of("f", "json", "objectIds", String.valueOf(id)));
  }

  /** A service of another provider (big data store): its service object hands out the admin handlers. */
  @Test
  void nonHostedLayerGainsAndLosesAField() throws Exception {
    String token = adminToken();
    String admin = "/admin/services/Hosted/Sensors/FeatureServer/0";
    String field = "{\"fields\":[{\"name\":\"NO2\",\"type\":\"esriFieldTypeDouble\"}]}";
    // The same field JSON is the argument of deleteFromDefinition in the finally block, so the
    // layer loses exactly the field it gained.
    assertTrue(new JSONObject(post(admin + "/addToDefinition?f=json&token=" + token, Map.of("addToDefinition", field)).body()).getBoolean("success"));
    try {
      assertTrue(json("/services/Hosted/Sensors/FeatureServer/0?f=json").getJSONArray("fields").toString().contains("NO2"));
      // The public layer and its admin resource must both show the new field.
      assertTrue(json(admin + "?f=json&token=" + token).getJSONArray("fields").toString().contains("NO2"));
    } finally {
      post(admin + "/deleteFromDefinition?f=json&token=" + token, Map.of("deleteFromDefinition", field));
    }
    assertFalse(json("/services/Hosted/Sensors/FeatureServer/0?f=json").getJSONArray("fields").toString().contains("NO2"));
  }

  @Test
  void engineFeatureServiceLayerUpdateDefinitionChangesItsDescription() throws Exception {
    String token = adminToken();
    String admin = "/admin/services/Samples/WorldCities/FeatureServer/0";
    // The old name is saved so it can be written back and checked after the finally block.
    String before = json("/services/Samples/WorldCities/FeatureServer/0?f=json").getString("name");
    assertTrue(new JSONObject(post(admin + "/updateDefinition?f=json&token=" + token,
        Map.of("updateDefinition", "{\"name\":\"Towns\"}")).body()).getBoolean("success"));
    try {
      assertEquals("Towns", json("/services/Samples/WorldCities/FeatureServer/0?f=json").getString("name"));
      assertEquals("Towns", json(admin + "?f=json&token=" + token).getString("name"));
    } finally {
      post(admin + "/updateDefinition?f=json&token=" + token, Map.of("updateDefinition", new JSONObject().put("name", before).toString()));
    }
    assertEquals(before, json("/services/Samples/WorldCities/FeatureServer/0?f=json").getString("name"));
  }

  @Test
  void engineFeatureServiceAdminDeleteFeaturesDeletesWhatWhereSelects() throws Exception {
    String cities = "/services/Samples/WorldCities/FeatureServer/0";
    String feature = "{\"attributes\":{\"CITY_NAME\":\"Atlantis\",\"COUNTRY\":\"Sea\"}}";
    // Two identical features, so the where clause must match and delete both.
    post(cities + "/addFeatures", Map.of("f", "json", "features", "[" + feature + "," + feature + "]"));
    try {
      JSONObject deleted = new JSONObject(post("/admin/services/Samples/WorldCities/FeatureServer/0/deleteFeatures?f=json&token=" + adminToken(), Map.of("where", "COUNTRY='Sea'")).body());
      assertEquals(2, deleted.getJSONArray("deleteResults").length(), deleted.toString());
      // The count is taken through the map service of the same sample, which must see none left.
      assertEquals(0, json("/services/Samples/WorldCities/MapServer/0/query?f=json&returnCountOnly=true&where=COUNTRY%3D%27Sea%27").getInt("count"));
    } finally {
      // Deletes by the same where again, so the features are gone even if a check failed before
      // the admin delete ran.
      post(cities + "/deleteFeatures", Map.of("f", "json", "where", "COUNTRY='Sea'"));
    }
  }
}
