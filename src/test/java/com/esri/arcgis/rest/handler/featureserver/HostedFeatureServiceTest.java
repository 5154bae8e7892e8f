package com.esri.arcgis.rest.handler.featureserver;

import static com.esri.arcgis.rest.framework.RestAppTest.get;
import static com.esri.arcgis.rest.framework.RestAppTest.json;
import static com.esri.arcgis.rest.framework.RestAppTest.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.rest.framework.RestAppTest;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The sample hosted feature service Hosted/Parks over HTTP: its store in the site directory answers and changes. */
class HostedFeatureServiceTest {

  static final String FS = "/services/Hosted/Parks/FeatureServer";

  @BeforeAll
  static void up() throws Exception {
    RestAppTest.start();
  }

  static String ids(String query) throws Exception {
    return json(FS + "/0/query?f=json&returnIdsOnly=true&" + query).getJSONArray("objectIds").toString();
  }

  static int add(String name) throws Exception {
    JSONObject res = new JSONObject(post(FS + "/0/addFeatures", Map.of("f", "json", "features",
        "[{\"attributes\":{\"NAME\":\"" + name + "\",\"OPENED\":2024},\"geometry\":{\"x\":-20,\"y\":-20}}]")).body());
    JSONObject r = res.getJSONArray("addResults").getJSONObject(0);
    assertTrue(r.getBoolean("success"), res.toString());
    return r.getInt("objectId");
  }

  @Test
  void serviceAndLayerDescribeThemselves() throws Exception {
    JSONObject fs = json(FS + "?f=json");
    assertEquals("Parks", fs.getJSONArray("layers").getJSONObject(0).getString("name"));
    assertEquals("Inspections", fs.getJSONArray("tables").getJSONObject(0).getString("name"));
    JSONObject layer = json(FS + "/0?f=json");
    assertEquals("esriGeometryPoint", layer.getString("geometryType"));
    assertEquals("OBJECTID", layer.getString("objectIdField"));
    assertEquals("Table", json(FS + "/1?f=json").getString("type"));
  }

  @Test
  void queryFiltersByObjectIdsWhereAndEnvelope() throws Exception {
    assertEquals("[1,2,4,5]", ids("where=OPENED%3C1900"));
    assertEquals("[1]", ids("objectIds=1,3&where=AREA_HA%3E100"));
    assertEquals("[3,5]", ids("geometry=0,45,5,55&geometryType=esriGeometryEnvelope"));
    JSONObject one = json(FS + "/0/query?f=json&objectIds=2&outFields=NAME");
    JSONObject attrs = one.getJSONArray("features").getJSONObject(0).getJSONObject("attributes");
    assertEquals("Tiergarten", attrs.getString("NAME"));
    assertFalse(attrs.has("AREA_HA"));
    assertEquals(400, json(FS + "/0/query?f=json&where=NAME%20SOUNDS%20x").getJSONObject("error").getInt("code"));
  }

  @Test
  void queryOrdersAndTopFeaturesPickPerGroup() throws Exception {
    assertEquals("[2,1]", new JSONArray(json(FS + "/0/query?f=json&where=1%3D1&orderByFields=AREA_HA%20DESC&resultRecordCount=2&outFields=OBJECTID")
        .getJSONArray("features").toList().stream().map(f -> ((Map<?, ?>) ((Map<?, ?>) f).get("attributes")).get("OBJECTID")).toList()).toString());
    JSONObject top = json(FS + "/1/queryTopFeatures?f=json&returnIdsOnly=true&topFilter="
        + java.net.URLEncoder.encode("{\"groupByFields\":\"RESULT\",\"topCount\":1,\"orderByFields\":\"OBJECTID\"}", StandardCharsets.UTF_8));
    assertEquals("[1,2]", top.getJSONArray("objectIds").toString(), top.toString());
  }

  @Test
  void generateRendererClassifiesTheStoredValues() throws Exception {
    JSONObject unique = new JSONObject(post(FS + "/1/generateRenderer?f=json", Map.of("classificationDef",
        "{\"type\":\"uniqueValueDef\",\"uniqueValueFields\":[\"INSPECTOR\"]}", "where", "PARK_ID<4")).body());
    assertEquals("[{\"count\":2,\"label\":\"Ada\",\"value\":\"Ada\"},{\"count\":1,\"label\":\"Ben\",\"value\":\"Ben\"}]",
        unique.getJSONArray("uniqueValueInfos").toString(), unique.toString());
    JSONObject breaks = new JSONObject(post(FS + "/0/generateRenderer?f=json", Map.of("classificationDef",
        "{\"type\":\"classBreaksDef\",\"classificationField\":\"AREA_HA\",\"breakCount\":2}", "where", "OBJECTID<=5")).body());
    assertEquals(47, breaks.getDouble("minValue"));
    assertEquals(128.5, breaks.getJSONArray("classBreakInfos").getJSONObject(0).getDouble("classMaxValue"));
  }

  @Test
  void relatedRecordsFollowTheRelationshipKeys() throws Exception {
    JSONObject res = json(FS + "/0/queryRelatedRecords?f=json&objectIds=1,4&relationshipId=0&outFields=INSPECTOR");
    JSONArray groups = res.getJSONArray("relatedRecordGroups");
    assertEquals(1, groups.length(), res.toString());
    assertEquals(1, groups.getJSONObject(0).getInt("objectId"));
    assertEquals(2, groups.getJSONObject(0).getJSONArray("relatedRecords").length());
    JSONObject back = json(FS + "/1/queryRelatedRecords?f=json&objectIds=3&relationshipId=0&outFields=NAME");
    assertEquals("Parc de la Villette", back.getJSONArray("relatedRecordGroups").getJSONObject(0).getJSONArray("relatedRecords")
        .getJSONObject(0).getJSONObject("attributes").getString("NAME"));
  }

  @Test
  void addedFeatureIsQueriedThenDeleted() throws Exception {
    int id = add("Test Park");
    assertEquals("[" + id + "]", ids("where=NAME%3D%27Test%20Park%27"));
    JSONObject res = new JSONObject(post(FS + "/0/deleteFeatures", Map.of("f", "json", "objectIds", String.valueOf(id))).body());
    assertTrue(res.getJSONArray("deleteResults").getJSONObject(0).getBoolean("success"), res.toString());
    assertEquals("[]", ids("objectIds=" + id));
    JSONObject again = new JSONObject(post(FS + "/0/applyEdits", Map.of("f", "json", "deletes", String.valueOf(id))).body());
    assertFalse(again.getJSONArray("deleteResults").getJSONObject(0).getBoolean("success"));
  }

  @Test
  void failedEditRollsBackTheOthersUnlessAskedNotTo() throws Exception {
    String adds = "[{\"attributes\":{\"NAME\":\"Rollback Park\"}}]", updates = "[{\"attributes\":{\"OBJECTID\":99999,\"NAME\":\"x\"}}]";
    JSONObject res = new JSONObject(post(FS + "/0/applyEdits", Map.of("f", "json", "adds", adds, "updates", updates)).body());
    assertFalse(res.getJSONArray("addResults").getJSONObject(0).getBoolean("success"), res.toString());
    assertFalse(res.getJSONArray("updateResults").getJSONObject(0).getBoolean("success"));
    assertEquals("[]", ids("where=NAME%3D%27Rollback%20Park%27"));
    res = new JSONObject(post(FS + "/0/applyEdits", Map.of("f", "json", "adds", adds, "updates", updates, "rollbackOnFailure", "false")).body());
    int id = res.getJSONArray("addResults").getJSONObject(0).getInt("objectId");
    assertEquals("[" + id + "]", ids("where=NAME%3D%27Rollback%20Park%27"));
    post(FS + "/0/deleteFeatures", Map.of("f", "json", "objectIds", String.valueOf(id)));
    JSONObject bad = new JSONObject(post(FS + "/0/addFeatures", Map.of("f", "json", "features", "[{\"attributes\":{\"COLOUR\":\"red\"}}]")).body());
    assertFalse(bad.getJSONArray("addResults").getJSONObject(0).getBoolean("success"), bad.toString());
  }

  @Test
  void attachmentIsAddedListedAndDownloaded() throws Exception {
    int id = add("Attachment Park");
    try {
      String boundary = "----b" + System.nanoTime();
      String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"f\"\r\n\r\njson\r\n"
          + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"attachment\"; filename=\"note.txt\"\r\n"
          + "Content-Type: text/plain\r\n\r\nbench is broken\r\n--" + boundary + "--\r\n";
      HttpResponse<String> res = RestAppTest.http.send(HttpRequest.newBuilder(URI.create(RestAppTest.base + FS + "/0/" + id + "/addAttachment"))
          .header("Content-Type", "multipart/form-data; boundary=" + boundary)
          .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
      JSONObject added = new JSONObject(res.body()).getJSONObject("addAttachmentResult");
      assertTrue(added.getBoolean("success"), res.body());
      JSONArray infos = json(FS + "/0/" + id + "/attachments?f=json").getJSONArray("attachmentInfos");
      assertEquals(1, infos.length());
      assertEquals("note.txt", infos.getJSONObject(0).getString("name"));
      HttpResponse<String> file = get(FS + "/0/" + id + "/attachments/" + added.getInt("objectId"));
      assertEquals("bench is broken", file.body());
      assertTrue(file.headers().firstValue("Content-Type").orElse("").startsWith("text/plain"));
      JSONObject deleted = new JSONObject(post(FS + "/0/" + id + "/deleteAttachments", Map.of("f", "json",
          "attachmentIds", String.valueOf(added.getInt("objectId")))).body());
      assertTrue(deleted.getJSONArray("deleteAttachmentResults").getJSONObject(0).getBoolean("success"), deleted.toString());
      assertEquals(0, json(FS + "/0/" + id + "/attachments?f=json").getJSONArray("attachmentInfos").length());
    } finally {
      post(FS + "/0/deleteFeatures", Map.of("f", "json", "objectIds", String.valueOf(id)));
    }
  }

  @Test
  void editIsRefusedOnReadOnlyServer() throws Exception {
    Path site = SiteManager.getInstance().getSiteDir().toPath().resolve("site.json");
    String saved = Files.readString(site, StandardCharsets.UTF_8);
    Files.writeString(site, new JSONObject(saved).put("siteMode", "READ_ONLY").toString(), StandardCharsets.UTF_8);
    try {
      JSONObject res = new JSONObject(post(FS + "/0/addFeatures", Map.of("f", "json", "features", "[{\"attributes\":{}}]")).body());
      assertEquals(403, res.getJSONObject("error").getInt("code"), res.toString());
    } finally {
      Files.writeString(site, saved, StandardCharsets.UTF_8);
    }
    assertEquals("[]", ids("where=NAME%20IS%20NULL"));
  }

  @Test
  void replicasListSyncAndExtractChangesAndAsyncEditsLeaveAJob() throws Exception {
    JSONObject replica = new JSONObject(post(FS + "/createReplica", Map.of("f", "json", "replicaName", "field", "layers", "0",
        "layerQueries", "{\"0\":{\"where\":\"OPENED<1700\"}}", "syncModel", "none")).body());
    assertEquals(1, replica.getJSONArray("layers").getJSONObject(0).getJSONArray("features").length(), replica.toString());
    String id = replica.getString("replicaID");
    assertTrue(get(FS + "/replicas?f=json").body().contains(id));
    post(FS + "/unregisterReplica", Map.of("f", "json", "replicaID", id));
    assertFalse(get(FS + "/replicas?f=json").body().contains(id));

    JSONObject sync = new JSONObject(post(FS + "/createReplica", Map.of("f", "json", "replicaName", "sync", "layers", "1", "syncModel", "perReplica")).body());
    int added = add("Sync Park");
    JSONObject inspection = new JSONObject(post(FS + "/1/addFeatures", Map.of("f", "json", "features",
        "[{\"attributes\":{\"PARK_ID\":" + added + ",\"INSPECTOR\":\"Flo\"}}]")).body());
    int inspectionId = inspection.getJSONArray("addResults").getJSONObject(0).getInt("objectId");
    JSONObject synced = new JSONObject(post(FS + "/synchronizeReplica", Map.of("f", "json", "replicaID", sync.getString("replicaID"))).body());
    JSONArray serverAdds = synced.getJSONArray("edits").getJSONObject(0).getJSONObject("features").getJSONArray("adds");
    assertEquals(1, serverAdds.length(), synced.toString());
    assertEquals("Flo", serverAdds.getJSONObject(0).getJSONObject("attributes").getString("INSPECTOR"));
    JSONObject changes = new JSONObject(post(FS + "/extractChanges", Map.of("f", "json", "layers", "0",
        "serverGens", "{\"minServerGen\":" + (sync.getLong("replicaServerGen")) + "}")).body());
    assertTrue(changes.getJSONArray("edits").getJSONObject(0).getJSONObject("features").getJSONArray("adds").toString().contains("Sync Park"), changes.toString());
    post(FS + "/1/deleteFeatures", Map.of("f", "json", "objectIds", String.valueOf(inspectionId)));
    post(FS + "/0/deleteFeatures", Map.of("f", "json", "objectIds", String.valueOf(added)));
    post(FS + "/unregisterReplica", Map.of("f", "json", "replicaID", sync.getString("replicaID")));

    JSONObject job = new JSONObject(post(FS + "/0/applyEdits", Map.of("f", "json", "async", "true", "adds", "[{\"attributes\":{\"NAME\":\"Async Park\"}}]")).body());
    String url = job.getString("statusUrl");
    JSONObject status = json(url.substring(url.indexOf("/services/")) + "?f=json");
    assertEquals("Completed", status.getString("status"));
    int asyncAdded = status.getJSONObject("result").getJSONArray("addResults").getJSONObject(0).getInt("objectId");
    post(FS + "/0/deleteFeatures", Map.of("f", "json", "objectIds", String.valueOf(asyncAdded)));
  }
}
