/*
 * Drives the feature service handlers over HTTP through RestAppTest, whose json, get, post and
 * bytes helpers send requests to RestAppTest.base. Each test reads or changes the sample stores
 * that live in the site directory. Tests that change rows, site.json, view definitions, replicas
 * or assets undo the change in finally blocks or with closing deletes. Other assertions count on
 * the stored baseline of five parks, three inspections and ten cities. Local helpers build id
 * queries, add rows, count bins and upload multipart bodies.
 */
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
import java.net.URLEncoder;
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

/**
 * The sample hosted feature service Hosted/Parks over HTTP (its store in the site directory answers and changes), its
 * view Hosted/ParksView, and the service operations of the GIS engine's feature service Samples/WorldCities.
 */
class HostedFeatureServiceTest {

  /**
   * Paths relative to RestAppTest.base. FS is the hosted Parks store. CITIES and MAP are the
   * feature and map services of one engine sample, so an edit made through one is read back
   * through the other in the engine tests.
   */
  static final String FS = "/services/Hosted/Parks/FeatureServer", CITIES = "/services/Samples/WorldCities/FeatureServer", MAP = "/services/Samples/WorldCities/MapServer";

  @BeforeAll
  static void up() throws Exception {
    // Every request below needs the server this starts, so it runs once before any test of the
    // class.
    RestAppTest.start();
  }

  static String ids(String query) throws Exception {
    // Answers layer 0's objectIds array as compact JSON text, e.g. "[1,2,4,5]", so one string
    // comparison checks both the ids and their order; query must already be URL-encoded.
    return json(FS + "/0/query?f=json&returnIdsOnly=true&" + query).getJSONArray("objectIds").toString();
  }

  static int add(String name) throws Exception {
    // Adds one park to layer 0 by form POST and returns its new object id. OPENED is fixed at 2024
    // and the point at -20, -20. The full response is the assertion message, so a failed add shows
    // the server's reason. Callers delete the row again to keep the five-park baseline.
    JSONObject res = new JSONObject(post(FS + "/0/addFeatures", Map.of("f", "json", "features",
        "[{\"attributes\":{\"NAME\":\"" + name + "\",\"OPENED\":2024},\"geometry\":{\"x\":-20,\"y\":-20}}]")).body());
    JSONObject r = res.getJSONArray("addResults").getJSONObject(0);
    assertTrue(r.getBoolean("success"), res.toString());
    return r.getInt("objectId");
  }

  @Test
  void serviceAndLayerDescribeThemselves() throws Exception {
    // Layer 0 is the point layer Parks and id 1 is the Inspections table, the split that later
    // tests rely on when they address /0 and /1.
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
    // %3C and %3E are the URL encodings of < and >. objectIds and where apply together: of ids 1
    // and 3, only 1 has AREA_HA over 100.
    assertEquals("[1,2,4,5]", ids("where=OPENED%3C1900"));
    assertEquals("[1]", ids("objectIds=1,3&where=AREA_HA%3E100"));
    // The four numbers are the envelope's xmin, ymin, xmax, ymax; parks 3 and 5 are the only ones
    // whose points fall inside.
    assertEquals("[3,5]", ids("geometry=0,45,5,55&geometryType=esriGeometryEnvelope"));
    // outFields is matched regardless of case, so name answers NAME, and fields not listed, such
    // as AREA_HA, are left out of the attributes.
    JSONObject one = json(FS + "/0/query?f=json&objectIds=2&outFields=name");
    JSONObject attrs = one.getJSONArray("features").getJSONObject(0).getJSONObject("attributes");
    assertEquals("Tiergarten", attrs.getString("NAME"));
    assertFalse(attrs.has("AREA_HA"));
    // An operator the parser does not know and a field the layer lacks both answer an error object
    // with code 400, not an empty result. validateSQL reports the same faults as isValidSQL false,
    // including a comparison with no right side, while IS NULL in an OR passes.
    assertEquals(400, json(FS + "/0/query?f=json&where=NAME%20SOUNDS%20x").getJSONObject("error").getInt("code"));
    assertEquals("[2,4]", ids("where=NAME%3D%27Retiro%27%20OR%20NAME%3D%27Tiergarten%27"));
    assertEquals(400, json(FS + "/0/query?f=json&where=NOFIELD%3D3").getJSONObject("error").getInt("code"));
    assertFalse(json(FS + "/0/validateSQL?f=json&sqlType=where&sql=NOFIELD%20%3D%203").getBoolean("isValidSQL"));
    assertFalse(json(FS + "/0/validateSQL?f=json&sqlType=where&sql=AREA_HA%20%3E").getBoolean("isValidSQL"));
    assertTrue(json(FS + "/0/validateSQL?f=json&sqlType=where&sql=AREA_HA%20%3E%20100%20OR%20OPENED%20IS%20NULL").getBoolean("isValidSQL"));
  }

  static String where(String where) throws Exception {
    // Encodes the plain SQL text before handing it to ids, so the clauses below can be written
    // unescaped.
    return ids("where=" + java.net.URLEncoder.encode(where, StandardCharsets.UTF_8));
  }

  @Test
  void whereClausesCompareConstantsNestAndReadQuotesAndFieldsInAnyCase() throws Exception {
    // A comparison of constants is accepted: 1=0 matches nothing. In the next clause the
    // parentheses bind before AND, so of the two named parks only Tiergarten (id 2) passes
    // AREA_HA>200.
    assertEquals("[]", where("1=0"));
    assertEquals("[2]", where("(NAME='Retiro' OR NAME='Tiergarten') AND AREA_HA>200"));
    // The OR inside the quoted literal is text, not an operator, and the lower-case field name
    // finds NAME, so only Hyde Park (id 1) matches.
    assertEquals("[1]", where("NAME='Parks OR gardens' OR name = 'Hyde Park'"));
    assertEquals("[1,5]", where("name LIKE '%park' AND (opened < 1700 OR Area_Ha < 50)"));
    // An unclosed parenthesis is refused with 400. The admin delete with 1=0 shows that an empty
    // match deletes nothing and answers an empty deleteResults rather than an error.
    assertEquals(400, json(FS + "/0/query?f=json&where=%28AREA_HA%3E100").getJSONObject("error").getInt("code"));
    JSONObject none = new JSONObject(post("/admin/services/Hosted/Parks/FeatureServer/0/deleteFeatures?token=" + RestAppTest.adminToken(), Map.of("f", "json", "where", "1=0")).body());
    assertEquals(0, none.getJSONArray("deleteResults").length(), none.toString());
    // a where naming an unknown (or, through the view, a hidden) field answers one and the same 400 on every path: deletes,
    // layer and service queries, top features, renderer, analytics, calculate and bins, hosted and engine
    String wrong = "OBJECTID>0 AND NOFIELD=3";
    // One form carries every parameter any of the paths below reads: where, layerDefs, topFilter,
    // classificationDef, outAnalytics, calcExpression and bin. The same POST therefore reaches
    // each handler with the unknown field in whichever parameter that handler uses.
    Map<String, String> form = Map.of("f", "json", "where", wrong, "layerDefs", "[{\"layerId\":0,\"where\":\"" + wrong + "\"}]",
        "topFilter", "{\"groupByFields\":\"OBJECTID\",\"topCount\":1}", "classificationDef", "{\"type\":\"uniqueValueDef\",\"uniqueValueFields\":[\"OBJECTID\"]}",
        "outAnalytics", "[{\"analyticType\":\"count\",\"onAnalyticField\":\"OBJECTID\"}]", "calcExpression", "[{\"field\":\"NOFIELD\",\"value\":1}]",
        "bin", "{\"field\":\"OBJECTID\",\"interval\":1}");
    // The paths mix the hosted store, its view, the admin endpoint, the Sensors store and the
    // engine's map and feature services, so the one error shape is checked across all of them.
    for (String path : new String[] {FS + "/0/deleteFeatures", "/services/Hosted/ParksView/FeatureServer/0/deleteFeatures",
        "/admin/services/Hosted/Parks/FeatureServer/0/deleteFeatures?token=" + RestAppTest.adminToken(), "/services/Hosted/Sensors/FeatureServer/0/deleteFeatures",
        FS + "/0/query", FS + "/query", FS + "/0/queryTopFeatures", FS + "/0/generateRenderer", FS + "/0/queryAnalytic", FS + "/0/calculate", FS + "/0/queryBins",
        MAP + "/0/query", CITIES + "/query", CITIES + "/0/queryTopFeatures", CITIES + "/0/queryAnalytic"}) {
      JSONObject bad = new JSONObject(post(path, form).body());
      // similar compares JSON content without regard to key order, so code, message and the empty
      // details must all match exactly.
      assertTrue(bad.similar(new JSONObject("{\"error\":{\"code\":400,\"message\":\"'Invalid field' parameter is invalid: NOFIELD\",\"details\":[]}}")), path + " " + bad);
    }
    // All five parks still match afterwards, which shows that none of the refused deletes removed
    // a row.
    assertEquals("[1,2,3,4,5]", where("OPENED>0"));
  }

  @Test
  void queryOrdersAndTopFeaturesPickPerGroup() throws Exception {
    // Lower-case area_ha still sorts, descending, and resultRecordCount keeps the first two rows,
    // giving ids 2 then 1; the stream reads each feature's OBJECTID in the order returned.
    assertEquals("[2,1]", new JSONArray(json(FS + "/0/query?f=json&where=1%3D1&orderByFields=area_ha%20DESC&resultRecordCount=2&outFields=OBJECTID")
        .getJSONArray("features").toList().stream().map(f -> ((Map<?, ?>) ((Map<?, ?>) f).get("attributes")).get("OBJECTID")).toList()).toString());
    // One row is kept per RESULT group. Ordered by OBJECTID ascending, the groups yield 1 and 2;
    // with the array form and DESC (next request) they yield 2 and 3. orderByFields is thus read
    // both as a string and as an array.
    JSONObject top = json(FS + "/1/queryTopFeatures?f=json&returnIdsOnly=true&topFilter="
        + java.net.URLEncoder.encode("{\"groupByFields\":\"RESULT\",\"topCount\":1,\"orderByFields\":\"OBJECTID\"}", StandardCharsets.UTF_8));
    assertEquals("[1,2]", top.getJSONArray("objectIds").toString(), top.toString());
    top = json(FS + "/1/queryTopFeatures?f=json&returnIdsOnly=true&topFilter="
        + java.net.URLEncoder.encode("{\"groupByFields\":\"RESULT\",\"topCount\":1,\"orderByFields\":[\"OBJECTID DESC\"]}", StandardCharsets.UTF_8));
    assertEquals("[2,3]", top.getJSONArray("objectIds").toString(), top.toString());
  }

  @Test
  void generateRendererClassifiesTheStoredValues() throws Exception {
    // Unique values are counted over the inspections the where leaves. Each label equals its
    // value, and in this data the value with the larger count comes first.
    JSONObject unique = new JSONObject(post(FS + "/1/generateRenderer?f=json", Map.of("classificationDef",
        "{\"type\":\"uniqueValueDef\",\"uniqueValueFields\":[\"INSPECTOR\"]}", "where", "PARK_ID<4")).body());
    assertEquals("[{\"count\":2,\"label\":\"Ada\",\"value\":\"Ada\"},{\"count\":1,\"label\":\"Ben\",\"value\":\"Ben\"}]",
        unique.getJSONArray("uniqueValueInfos").toString(), unique.toString());
    // Class breaks over AREA_HA with two classes: minValue is the smallest stored area, 47, and
    // the first class ends at 128.5.
    JSONObject breaks = new JSONObject(post(FS + "/0/generateRenderer?f=json", Map.of("classificationDef",
        "{\"type\":\"classBreaksDef\",\"classificationField\":\"AREA_HA\",\"breakCount\":2}", "where", "OBJECTID<=5")).body());
    assertEquals(47, breaks.getDouble("minValue"));
    assertEquals(128.5, breaks.getJSONArray("classBreakInfos").getJSONObject(0).getDouble("classMaxValue"));
    // field names in any case, answered under the layer's own; a field the layer lacks is refused as in where
    JSONObject lower = new JSONObject(post(FS + "/1/generateRenderer?f=json", Map.of("classificationDef",
        "{\"type\":\"uniqueValueDef\",\"uniqueValueFields\":[\"inspector\"]}", "where", "PARK_ID<4")).body());
    // A lower-case field in the definition gives the same classes, and field1 reports the layer's
    // own spelling, INSPECTOR.
    assertEquals(unique.getJSONArray("uniqueValueInfos").toString(), lower.getJSONArray("uniqueValueInfos").toString(), lower.toString());
    assertEquals("INSPECTOR", lower.getString("field1"));
    // Without breakCount, and with the field in lower case, the minimum is still 47.
    assertEquals(47, new JSONObject(post(FS + "/0/generateRenderer?f=json", Map.of("classificationDef", "{\"type\":\"classBreaksDef\",\"classificationField\":\"area_ha\"}")).body()).getDouble("minValue"));
    // A missing field is refused even when it is second in a list of valid ones, and it gets the
    // same message as in a where.
    for (String def : new String[] {"{\"type\":\"uniqueValueDef\",\"uniqueValueFields\":[\"NAME\",\"NOFIELD\"]}", "{\"type\":\"classBreaksDef\",\"classificationField\":\"NOFIELD\"}"}) {
      JSONObject bad = new JSONObject(post(FS + "/0/generateRenderer?f=json", Map.of("classificationDef", def)).body());
      assertEquals("'Invalid field' parameter is invalid: NOFIELD", bad.getJSONObject("error").getString("message"), bad.toString());
    }
  }

  @Test
  void relatedRecordsFollowTheRelationshipKeys() throws Exception {
    // Parks 1 and 4 are asked for, but only park 1 has related inspections. One group comes back
    // holding its two records; a park without related rows gets no group at all.
    JSONObject res = json(FS + "/0/queryRelatedRecords?f=json&objectIds=1,4&relationshipId=0&outFields=INSPECTOR");
    JSONArray groups = res.getJSONArray("relatedRecordGroups");
    assertEquals(1, groups.length(), res.toString());
    assertEquals(1, groups.getJSONObject(0).getInt("objectId"));
    assertEquals(2, groups.getJSONObject(0).getJSONArray("relatedRecords").length());
    // The relationship is followed from the inspection table back to the parks: inspection 3 leads
    // to Parc de la Villette, and name answers as NAME.
    JSONObject back = json(FS + "/1/queryRelatedRecords?f=json&objectIds=3&relationshipId=0&outFields=name");
    assertEquals("Parc de la Villette", back.getJSONArray("relatedRecordGroups").getJSONObject(0).getJSONArray("relatedRecords")
        .getJSONObject(0).getJSONObject("attributes").getString("NAME"));
    // returnCountOnly replaces each group's records with a count; the first group's 2 matches park
    // 1's two records above.
    JSONObject counts = json(FS + "/0/queryRelatedRecords?f=json&objectIds=1,3&relationshipId=0&returnCountOnly=true");
    assertEquals(2, counts.getJSONArray("relatedRecordGroups").getJSONObject(0).getInt("count"), counts.toString());
  }

  @Test
  void addedFeatureIsQueriedThenDeleted() throws Exception {
    // Add, find by name, delete, then check by id that the row is gone.
    int id = add("Test Park");
    assertEquals("[" + id + "]", ids("where=NAME%3D%27Test%20Park%27"));
    JSONObject res = new JSONObject(post(FS + "/0/deleteFeatures", Map.of("f", "json", "objectIds", String.valueOf(id))).body());
    assertTrue(res.getJSONArray("deleteResults").getJSONObject(0).getBoolean("success"), res.toString());
    assertEquals("[]", ids("objectIds=" + id));
    // Deleting the same id again through applyEdits is reported per row as success false, not as a
    // request error.
    JSONObject again = new JSONObject(post(FS + "/0/applyEdits", Map.of("f", "json", "deletes", String.valueOf(id))).body());
    assertFalse(again.getJSONArray("deleteResults").getJSONObject(0).getBoolean("success"));
  }

  @Test
  void failedEditRollsBackTheOthersUnlessAskedNotTo() throws Exception {
    // The add is valid, but the update targets an object id that does not exist.
    String adds = "[{\"attributes\":{\"NAME\":\"Rollback Park\"}}]", updates = "[{\"attributes\":{\"OBJECTID\":99999,\"NAME\":\"x\"}}]";
    // With rollbackOnFailure left at its default, the failed update also fails the add, and no
    // Rollback Park is stored.
    JSONObject res = new JSONObject(post(FS + "/0/applyEdits", Map.of("f", "json", "adds", adds, "updates", updates)).body());
    assertFalse(res.getJSONArray("addResults").getJSONObject(0).getBoolean("success"), res.toString());
    assertFalse(res.getJSONArray("updateResults").getJSONObject(0).getBoolean("success"));
    assertEquals("[]", ids("where=NAME%3D%27Rollback%20Park%27"));
    // With rollbackOnFailure false the add is kept although the update still fails, so the new row
    // is deleted again below.
    res = new JSONObject(post(FS + "/0/applyEdits", Map.of("f", "json", "adds", adds, "updates", updates, "rollbackOnFailure", "false")).body());
    int id = res.getJSONArray("addResults").getJSONObject(0).getInt("objectId");
    assertEquals("[" + id + "]", ids("where=NAME%3D%27Rollback%20Park%27"));
    post(FS + "/0/deleteFeatures", Map.of("f", "json", "objectIds", String.valueOf(id)));
    // An attribute the layer lacks, COLOUR, makes the add fail.
    JSONObject bad = new JSONObject(post(FS + "/0/addFeatures", Map.of("f", "json", "features", "[{\"attributes\":{\"COLOUR\":\"red\"}}]")).body());
    assertFalse(bad.getJSONArray("addResults").getJSONObject(0).getBoolean("success"), bad.toString());
  }

  @Test
  void attachmentIsAddedListedAndDownloaded() throws Exception {
    // The park is removed in finally even if an assertion fails, which keeps the five-park
    // baseline for other tests.
    int id = add("Attachment Park");
    try {
      // The boundary is made unique per run with nanoTime. The multipart body is built by hand
      // with CRLF line ends, one text part named f and one file part named attachment.
      String boundary = "----b" + System.nanoTime();
      String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"f\"\r\n\r\njson\r\n"
          + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"attachment\"; filename=\"note.txt\"\r\n"
          + "Content-Type: text/plain\r\n\r\nbench is broken\r\n--" + boundary + "--\r\n";
      // Sent through RestAppTest.http with the boundary in the Content-Type header, which the
      // server needs in order to split the parts.
      HttpResponse<String> res = RestAppTest.http.send(HttpRequest.newBuilder(URI.create(RestAppTest.base + FS + "/0/" + id + "/addAttachment"))
          .header("Content-Type", "multipart/form-data; boundary=" + boundary)
          .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
      JSONObject added = new JSONObject(res.body()).getJSONObject("addAttachmentResult");
      assertTrue(added.getBoolean("success"), res.body());
      JSONArray infos = json(FS + "/0/" + id + "/attachments?f=json").getJSONArray("attachmentInfos");
      assertEquals(1, infos.length());
      assertEquals("note.txt", infos.getJSONObject(0).getString("name"));
      // The attachment id from addAttachmentResult is the last path segment of the download, which
      // answers the raw text with a text/plain content type.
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
    // site.json is rewritten with siteMode READ_ONLY and restored from the saved text in finally.
    // The assertions inside depend on the server picking up the changed file.
    Path site = SiteManager.getInstance().getSiteDir().toPath().resolve("site.json");
    String saved = Files.readString(site, StandardCharsets.UTF_8);
    Files.writeString(site, new JSONObject(saved).put("siteMode", "READ_ONLY").toString(), StandardCharsets.UTF_8);
    try {
      // The layer add and the service-level append are both refused with 403.
      JSONObject res = new JSONObject(post(FS + "/0/addFeatures", Map.of("f", "json", "features", "[{\"attributes\":{}}]")).body());
      assertEquals(403, res.getJSONObject("error").getInt("code"), res.toString());
      res = new JSONObject(post(FS + "/append", Map.of("f", "json", "edits", "{\"layers\":[{\"id\":0,\"features\":[{\"attributes\":{}}]}]}")).body());
      assertEquals(403, res.getJSONObject("error").getInt("code"), res.toString());
    } finally {
      Files.writeString(site, saved, StandardCharsets.UTF_8);
    }
    // After the restore, no park has a null NAME, so neither refused edit stored a row.
    assertEquals("[]", ids("where=NAME%20IS%20NULL"));
  }

  @Test
  void replicasListSyncAndExtractChangesAndAsyncEditsLeaveAJob() throws Exception {
    // A replica with syncModel none and a layer query copies only the matching rows: one park
    // opened before 1700.
    JSONObject replica = new JSONObject(post(FS + "/createReplica", Map.of("f", "json", "replicaName", "field", "layers", "0",
        "layerQueries", "{\"0\":{\"where\":\"OPENED<1700\"}}", "syncModel", "none")).body());
    assertEquals(1, replica.getJSONArray("layers").getJSONObject(0).getJSONArray("features").length(), replica.toString());
    String id = replica.getString("replicaID");
    // The replica id is listed until unregisterReplica removes it.
    assertTrue(get(FS + "/replicas?f=json").body().contains(id));
    post(FS + "/unregisterReplica", Map.of("f", "json", "replicaID", id));
    assertFalse(get(FS + "/replicas?f=json").body().contains(id));

    // A perReplica replica of layer 1 answers a replicaServerGen. Rows added after it come back
    // from synchronizeReplica as server adds, and extractChanges from that generation finds them
    // too.
    JSONObject sync = new JSONObject(post(FS + "/createReplica", Map.of("f", "json", "replicaName", "sync", "layers", "1", "syncModel", "perReplica")).body());
    int added = add("Sync Park");
    JSONObject inspection = new JSONObject(post(FS + "/1/addFeatures", Map.of("f", "json", "features",
        "[{\"attributes\":{\"PARK_ID\":" + added + ",\"INSPECTOR\":\"Flo\"}}]")).body());
    int inspectionId = inspection.getJSONArray("addResults").getJSONObject(0).getInt("objectId");
    // Synchronizing without edits of its own returns the one inspection added after the replica
    // was made.
    JSONObject synced = new JSONObject(post(FS + "/synchronizeReplica", Map.of("f", "json", "replicaID", sync.getString("replicaID"))).body());
    JSONArray serverAdds = synced.getJSONArray("edits").getJSONObject(0).getJSONObject("features").getJSONArray("adds");
    assertEquals(1, serverAdds.length(), synced.toString());
    assertEquals("Flo", serverAdds.getJSONObject(0).getJSONObject("attributes").getString("INSPECTOR"));
    // extractChanges on layer 0 from the replica's generation includes the park added since. With
    // returnUpdates and returnDeletes false, the features object holds only the adds key.
    JSONObject changes = new JSONObject(post(FS + "/extractChanges", Map.of("f", "json", "layers", "0",
        "serverGens", "{\"minServerGen\":" + (sync.getLong("replicaServerGen")) + "}")).body());
    assertTrue(changes.getJSONArray("edits").getJSONObject(0).getJSONObject("features").getJSONArray("adds").toString().contains("Sync Park"), changes.toString());
    JSONObject insertsOnly = new JSONObject(post(FS + "/extractChanges", Map.of("f", "json", "layers", "0", "returnUpdates", "false", "returnDeletes", "false",
        "serverGens", "{\"minServerGen\":" + (sync.getLong("replicaServerGen")) + "}")).body()).getJSONArray("edits").getJSONObject(0).getJSONObject("features");
    assertEquals("[adds]", insertsOnly.keySet().toString());
    // The inspection is deleted before the park its PARK_ID names, and then the second replica is
    // unregistered.
    post(FS + "/1/deleteFeatures", Map.of("f", "json", "objectIds", String.valueOf(inspectionId)));
    post(FS + "/0/deleteFeatures", Map.of("f", "json", "objectIds", String.valueOf(added)));
    post(FS + "/unregisterReplica", Map.of("f", "json", "replicaID", sync.getString("replicaID")));

    // With async true the answer is a job with an absolute statusUrl. The path from /services/ on
    // is cut out so json can prefix RestAppTest.base. The job must already be Completed at this
    // first read, and the add id in its result is deleted afterwards.
    JSONObject job = new JSONObject(post(FS + "/0/applyEdits", Map.of("f", "json", "async", "true", "adds", "[{\"attributes\":{\"NAME\":\"Async Park\"}}]")).body());
    String url = job.getString("statusUrl");
    JSONObject status = json(url.substring(url.indexOf("/services/")) + "?f=json");
    assertEquals("Completed", status.getString("status"));
    int asyncAdded = status.getJSONObject("result").getJSONArray("addResults").getJSONObject(0).getInt("objectId");
    post(FS + "/0/deleteFeatures", Map.of("f", "json", "objectIds", String.valueOf(asyncAdded)));
  }

  @Test
  void estimatesCountEachLayerListedOrAll() throws Exception {
    // Without layers, each layer gets an estimate (two here). With layers=0,1 they come back in
    // that order, counting 5 parks and 3 inspections.
    JSONArray all = json(FS + "/getEstimates?f=json").getJSONArray("layers"), listed = json(FS + "/getEstimates?f=json&layers=0,1").getJSONArray("layers");
    assertEquals(2, all.length(), all.toString());
    assertEquals(5, listed.getJSONObject(0).getInt("count"));
    assertEquals(3, listed.getJSONObject(1).getInt("count"));
  }

  @Test
  void appendAddsTheSourcesFeaturesAndUpserts() throws Exception {
    // The GeoJSON source calls the name PARK. fieldMappings maps it onto NAME, while AREA_HA,
    // already a layer field, is matched under its own name.
    JSONObject res = new JSONObject(post(FS + "/0/append", Map.of("f", "json", "fieldMappings", "[{\"name\":\"NAME\",\"source\":\"PARK\"}]", "edits",
        "{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\",\"properties\":{\"PARK\":\"Appended Park\",\"AREA_HA\":375},\"geometry\":{\"type\":\"Point\",\"coordinates\":[11.59,48.16]}}]}")).body());
    int id = res.getJSONArray("addResults").getJSONObject(0).getInt("objectId");
    // The query checks the mapped name, the area, and that the point 11.59, 48.16 falls inside the
    // envelope 11,48,12,49.
    assertEquals("[" + id + "]", ids("where=NAME%3D%27Appended%20Park%27%20AND%20AREA_HA%3D375&geometry=11,48,12,49"));
    // A service-level append with upsert true and an existing OBJECTID updates that row instead of
    // adding one; the result sits under layerEditResults.
    res = new JSONObject(post(FS + "/append", Map.of("f", "json", "upsert", "true", "edits",
        "{\"layers\":[{\"id\":0,\"features\":[{\"attributes\":{\"OBJECTID\":" + id + ",\"OPENED\":1789}}]}]}")).body());
    assertTrue(res.getJSONArray("layerEditResults").getJSONObject(0).getJSONArray("updateResults").getJSONObject(0).getBoolean("success"), res.toString());
    assertEquals("[" + id + "]", ids("where=OPENED%3D1789"));
    post(FS + "/0/deleteFeatures", Map.of("f", "json", "objectIds", String.valueOf(id)));
  }

  @Test
  void viewAnswersItsSourceThroughItsDefinitionAndIsListed() throws Exception {
    String view = "/services/Hosted/ParksView/FeatureServer", admin = "/admin/services/Hosted/ParksView/FeatureServer", token = RestAppTest.adminToken();
    // The view shows three of the five parks and hides OPENED, which is absent from its attributes
    // and refused in a where with 400.
    JSONObject large = json(view + "/0/query?f=json&where=1%3D1&outFields=*");
    assertEquals(3, large.getJSONArray("features").length(), large.toString());
    assertFalse(large.getJSONArray("features").getJSONObject(0).getJSONObject("attributes").has("OPENED"));
    assertEquals(400, json(view + "/0/query?f=json&where=OPENED%3E0").getJSONObject("error").getInt("code"));
    // by id, its popup and its renderer: only the view's rows (3 is outside) and fields (OPENED answers as an unknown field)
    assertEquals(404, json(view + "/0/3?f=json").getJSONObject("error").getInt("code"));
    assertEquals(404, json(view + "/0/3/htmlPopup?f=json").getJSONObject("error").getInt("code"));
    // The keys go through a TreeSet so the comparison does not depend on JSON key order.
    assertEquals("[AREA_HA, NAME, OBJECTID]", new java.util.TreeSet<>(json(view + "/0/1/htmlPopup?f=json").getJSONObject("feature").getJSONObject("attributes").keySet()).toString());
    JSONObject hidden = new JSONObject(post(view + "/0/generateRenderer?f=json", Map.of("classificationDef", "{\"type\":\"uniqueValueDef\",\"uniqueValueFields\":[\"OPENED\"]}")).body());
    assertEquals("'Invalid field' parameter is invalid: OPENED", hidden.getJSONObject("error").getString("message"), hidden.toString());
    // a hidden field orders and groups as an unknown one: not at all (OPENED DESC on the source would give 4,2,1)
    assertEquals("[1,2,4]", new JSONArray(json(view + "/0/query?f=json&where=1%3D1&outFields=OBJECTID&orderByFields=OPENED%20DESC").getJSONArray("features").toList()
        .stream().map(f -> ((Map<?, ?>) ((Map<?, ?>) f).get("attributes")).get("OBJECTID")).toList()).toString());
    // Grouping by the hidden field does not split the rows, so topCount 1 leaves only id 1.
    assertEquals("[1]", json(view + "/0/queryTopFeatures?f=json&returnIdsOnly=true&topFilter="
        + URLEncoder.encode("{\"groupByFields\":\"OPENED\",\"topCount\":1,\"orderByFields\":\"OPENED DESC\"}", StandardCharsets.UTF_8)).getJSONArray("objectIds").toString());
    // Ranking by the hidden field puts every row at rank 1, and partitioning by it counts all
    // three rows in one partition, so each feature answers 1/3.
    JSONArray ranked = json(view + "/0/queryAnalytic?f=json&outFields=OBJECTID&orderByFields=OBJECTID&outAnalytics=" + URLEncoder.encode("[{\"analyticType\":\"rank\","
        + "\"outAnalyticFieldName\":\"R\",\"analyticParameters\":{\"orderBy\":\"OPENED DESC\"}},{\"analyticType\":\"count\",\"onAnalyticField\":\"AREA_HA\","
        + "\"outAnalyticFieldName\":\"C\",\"analyticParameters\":{\"partitionBy\":\"OPENED\"}}]", StandardCharsets.UTF_8)).getJSONArray("features");
    for (Object f : ranked) assertEquals("1/3", ((JSONObject) f).getJSONObject("attributes").get("R") + "/" + ((JSONObject) f).getJSONObject("attributes").get("C"), ranked.toString());
    // addToDefinition adds a view table over source layer 1, filtered to failed inspections. Its
    // new id is read from the answer and removed in finally with deleteFromDefinition.
    JSONObject added = new JSONObject(post(admin + "/addToDefinition?f=json&token=" + token, Map.of("addToDefinition", "{\"tables\":[{\"name\":\"Failed\","
        + "\"type\":\"Table\",\"adminLayerInfo\":{\"viewLayerDefinition\":{\"sourceServiceName\":\"Parks\",\"sourceLayerId\":1}},\"viewDefinitionQuery\":\"RESULT='fail'\"}]}")).body());
    int id = added.getJSONArray("layers").getJSONObject(0).getInt("id");
    try {
      // Only inspection 2 has RESULT 'fail'. The source lists the view service under /views, and
      // its layer 1 names the new table's id.
      assertEquals("[2]", json(view + "/" + id + "/query?f=json&where=1%3D1&returnIdsOnly=true").getJSONArray("objectIds").toString());
      assertTrue(json(FS + "/views?f=json").getJSONArray("views").getJSONObject(0).getString("url").endsWith("/Hosted/ParksView/FeatureServer"));
      assertEquals(id, json(FS + "/1/views?f=json").getJSONArray("views").getJSONObject(0).getInt("layerId"));
    } finally {
      post(admin + "/deleteFromDefinition?f=json&token=" + token, Map.of("deleteFromDefinition", "{\"tables\":[{\"id\":" + id + "}]}"));
    }
    // After the delete, source layer 1 no longer has any view.
    assertEquals(0, json(FS + "/1/views?f=json").getJSONArray("views").length());
  }

  @Test
  void viewFiltersOnHiddenFieldsAndItsEditsReachOnlyItsRowsLoggedOnTheSource() throws Exception {
    String view = "/services/Hosted/ParksView/FeatureServer", admin = "/admin/services/Hosted/ParksView/FeatureServer", token = RestAppTest.adminToken();
    // The source's serverGen before any edit, so that extractChanges below can be checked for
    // edits made through the view.
    long gen = json(FS + "/serverGen?f=json").getJSONObject("serverGens").getLong("serverGen");
    // Narrowing the view to AREA_HA > 100 AND OPENED < 1800 leaves only park 1; the hidden OPENED
    // still filters. Both the definition and park 1 are restored in finally.
    post(admin + "/0/updateDefinition?f=json&token=" + token, Map.of("updateDefinition", "{\"viewDefinitionQuery\":\"AREA_HA > 100 AND OPENED < 1800\"}"));
    try {
      assertEquals("[1]", json(view + "/0/query?f=json&where=1%3D1&returnIdsOnly=true").getJSONArray("objectIds").toString());
      // The map service definition generated for the view lists one layer.
      assertEquals(1, new JSONObject(post(admin + "/generateMapServiceDefinition?token=" + token, Map.of("f", "json")).body()).getJSONArray("layers").length());
      // Park 2 is outside the narrowed view, so updating or deleting it through the view fails per
      // row.
      JSONObject hidden = new JSONObject(post(view + "/0/updateFeatures", Map.of("f", "json", "features", "[{\"attributes\":{\"OBJECTID\":2,\"NAME\":\"Zoo\"}}]")).body());
      assertFalse(hidden.getJSONArray("updateResults").getJSONObject(0).getBoolean("success"), hidden.toString());
      assertFalse(new JSONObject(post(view + "/0/applyEdits", Map.of("f", "json", "deletes", "2")).body()).getJSONArray("deleteResults").getJSONObject(0).getBoolean("success"));
      // calculate: the view's fields only, its rows only, logged on the source
      assertFalse(new JSONObject(post(view + "/0/calculate", Map.of("f", "json", "calcExpression", "[{\"field\":\"OPENED\",\"value\":2000}]", "where", "1=1")).body()).getBoolean("success"));
      // an entry without value is refused naming it, and nothing is logged
      long before = json(FS + "/serverGen?f=json").getJSONObject("serverGens").getLong("serverGen");
      // One entry has an sqlExpression but no value, the other has neither. Each is refused with
      // 400, and the message quotes the entry's JSON text.
      for (String entry : new String[] {"{\"field\":\"OPENED\",\"sqlExpression\":\"OPENED + 1\"}", "{\"field\":\"NOFIELD\"}"}) {
        JSONObject refused = new JSONObject(post(FS + "/0/calculate", Map.of("f", "json", "calcExpression", "[" + entry + "]", "where", "1=1")).body());
        assertEquals(400, refused.getJSONObject("error").getInt("code"), refused.toString());
        assertTrue(refused.getJSONObject("error").getString("message").contains(entry), refused.toString());
      }
      assertEquals(before, json(FS + "/serverGen?f=json").getJSONObject("serverGens").getLong("serverGen"));
      // Park 1 is the only row in the view, so the calculation updates one feature. The ids query
      // shows 143 stored and OPENED never set to 2000, and the source's change log since gen holds
      // the new area.
      assertEquals(1, new JSONObject(post(view + "/0/calculate", Map.of("f", "json", "calcExpression", "[{\"field\":\"AREA_HA\",\"value\":143}]", "where", "1=1")).body()).getInt("updatedFeatureCount"));
      assertEquals("[1]", ids("where=AREA_HA%3D143%20OR%20OPENED%3D2000"));
      assertTrue(post(FS + "/extractChanges", Map.of("f", "json", "layers", "0", "serverGens", "{\"minServerGen\":" + gen + "}")).body().contains("\"AREA_HA\":143"));
      // an add through the view gets a GlobalID in the source
      JSONObject added = new JSONObject(post(view + "/0/addFeatures", Map.of("f", "json", "features", "[{\"attributes\":{\"NAME\":\"View Park\"}}]")).body()).getJSONArray("addResults").getJSONObject(0);
      // The globalId from the view's addResults must equal the GlobalID stored on the source row.
      assertEquals(added.getString("globalId"), json(FS + "/0/" + added.getInt("objectId") + "?f=json").getJSONObject("feature").getJSONObject("attributes").getString("GlobalID"));
      post(FS + "/0/deleteFeatures", Map.of("f", "json", "objectIds", String.valueOf(added.getInt("objectId"))));
      // Row 1 is visible, so its update succeeds and appears among the source's updates since gen,
      // while Tiergarten keeps its name.
      JSONObject shown = new JSONObject(post(view + "/0/updateFeatures", Map.of("f", "json", "features", "[{\"attributes\":{\"OBJECTID\":1,\"NAME\":\"Hyde Park, London\"}}]")).body());
      assertTrue(shown.getJSONArray("updateResults").getJSONObject(0).getBoolean("success"), shown.toString());
      JSONObject changes = new JSONObject(post(FS + "/extractChanges", Map.of("f", "json", "layers", "0", "serverGens", "{\"minServerGen\":" + gen + "}")).body());
      assertTrue(changes.getJSONArray("edits").getJSONObject(0).getJSONObject("features").getJSONArray("updates").toString().contains("Hyde Park, London"), changes.toString());
      assertEquals("[2]", ids("where=NAME%3D%27Tiergarten%27"));
    } finally {
      // Restores the view's definition and park 1's name and area, which the calculation above set
      // to 143.
      post(admin + "/0/updateDefinition?f=json&token=" + token, Map.of("updateDefinition", "{\"viewDefinitionQuery\":\"AREA_HA > 100\"}"));
      post(FS + "/0/updateFeatures", Map.of("f", "json", "features", "[{\"attributes\":{\"OBJECTID\":1,\"NAME\":\"Hyde Park\",\"AREA_HA\":142}}]"));
    }
  }

  @Test
  void sourcesNameTheViewsSourceServiceAndLayer() throws Exception {
    // A view lists its source service and layer; the source service itself has no sources.
    assertEquals("Hosted/Parks", json("/services/Hosted/ParksView/FeatureServer/sources?f=json").getJSONArray("sources").getJSONObject(0).getString("name"));
    assertEquals(0, json("/services/Hosted/ParksView/FeatureServer/0/sources?f=json").getJSONArray("sources").getJSONObject(0).getInt("layerId"));
    assertEquals(0, json(FS + "/sources?f=json").getJSONArray("sources").length());
  }

  @Test
  void lodSplitsTheStoredFeaturesIntoFinerTiles() throws Exception {
    // At the last level, the five parks fall into five tiles of one feature each, while the first
    // level holds more than one feature per tile. The resolution halves per level, so last equals
    // first / 2^level; e.g. a first resolution of 8 with a last level of 3 gives 1.
    JSONArray lods = json(FS + "/0/lod?f=json").getJSONArray("lods");
    JSONObject first = lods.getJSONObject(0), last = lods.getJSONObject(lods.length() - 1);
    assertEquals(1, last.getInt("maxFeatureCount"), lods.toString());
    assertEquals(5, last.getInt("tileCount"));
    assertTrue(first.getInt("maxFeatureCount") > 1);
    assertEquals(first.getDouble("resolution") / (1 << last.getInt("level")), last.getDouble("resolution"), 1e-12);
  }

  @Test
  void contingentValuesOfTheFieldGroupsAsked() throws Exception {
    // Layer 1 keeps the field group Outcome with three contingent values. Asking by the field
    // RESULT finds one layer. Asking for the unknown group Other still lists layer 1, but with an
    // empty fieldGroups.
    JSONObject group = json(FS + "/1/contingentValues?f=json").getJSONArray("fieldGroups").getJSONObject(0);
    assertEquals("Outcome", group.getString("name"));
    assertEquals(3, group.getJSONArray("contingentValues").length());
    assertEquals(1, json(FS + "/queryContingentValues?f=json&fieldNames=RESULT").getJSONArray("layers").length());
    assertEquals(0, json(FS + "/queryContingentValues?f=json&layers=1&fieldGroupNames=Other").getJSONArray("layers").getJSONObject(0).getJSONArray("fieldGroups").length());
  }

  @Test
  void fieldGroupsAndLayerMetadataAnswerWhatTheLayerKeeps() throws Exception {
    assertEquals("Outcome", json(FS + "/1/fieldGroups?f=json").getJSONArray("fieldGroups").getJSONObject(0).getString("name"));
    assertEquals(0, json(FS + "/0/fieldGroups?f=json").getJSONArray("fieldGroups").length());
    // Metadata is a file under the service's iteminfo in the site directory. It is absent at first
    // (404), written by update with async false, and then served back. The file is deleted in
    // finally so the 404 holds again on the next run.
    Path doc = SiteManager.getInstance().getSiteDir().toPath().resolve("services/Hosted/Parks.FeatureServer/iteminfo/layers/0/metadata/metadata.xml");
    assertEquals(404, get(FS + "/0/metadata").statusCode());
    try {
      JSONObject res = new JSONObject(post(FS + "/0/metadata/update", Map.of("f", "json", "async", "false", "metadata",
          "<?xml version=\"1.0\" encoding=\"UTF-8\"?><metadata xml:lang=\"en\"><dataIdInfo><idAbs>City parks.</idAbs></dataIdInfo></metadata>")).body());
      assertTrue(res.getBoolean("success"), res.toString());
      HttpResponse<String> md = get(FS + "/0/metadata");
      assertEquals(200, md.statusCode());
      assertTrue(md.body().contains("<idAbs>City parks.</idAbs>"), md.body());
    } finally {
      Files.deleteIfExists(doc);
    }
  }

  @Test
  void bigDataStoreServiceAnswersThroughTheHostedStoresOperations() throws Exception {
    // Sensors is a big-data store service answered by the same hosted operations; gen is read
    // first so the append below can be found in the change log.
    String sensors = "/services/Hosted/Sensors/FeatureServer";
    long gen = json(sensors + "/serverGen?f=json").getJSONObject("serverGens").getLong("serverGen");
    // layerDefs in its object form, keyed by layer id.
    assertEquals("[1,3]", json(sensors + "/query?f=json&returnIdsOnly=true&layerDefs=" + java.net.URLEncoder.encode("{\"0\":\"PM25>10\"}", StandardCharsets.UTF_8))
        .getJSONArray("layers").getJSONObject(0).getJSONArray("objectIds").toString());
    assertEquals(3, json(sensors + "/queryDataElements?f=json&layers=0").getJSONArray("layers").getJSONObject(0).getInt("featureCount"));
    assertEquals("BER-4", json(sensors + "/0/2?f=json").getJSONObject("feature").getJSONObject("attributes").getString("STATION"));
    // Attachments are refused for this layer with a message naming the layer.
    assertEquals("Layer 0 does not support attachments.", json(sensors + "/0/1/attachments?f=json").getJSONObject("error").getString("message"));
    // append takes a plain array of features here. The appended point at -3.7, 40.4 becomes the
    // xmin of the extent in the generated map service definition, and the row is deleted in
    // finally.
    JSONObject appended = new JSONObject(post(sensors + "/0/append", Map.of("f", "json", "edits", "[{\"attributes\":{\"STATION\":\"MAD-1\",\"PM25\":9.1},\"geometry\":{\"x\":-3.7,\"y\":40.4}}]")).body());
    int id = appended.getJSONArray("addResults").getJSONObject(0).getInt("objectId");
    try {
      assertTrue(post(sensors + "/extractChanges", Map.of("f", "json", "layers", "0", "serverGens", "{\"minServerGen\":" + gen + "}")).body().contains("MAD-1"));
      JSONObject def = new JSONObject(post("/admin/services/Hosted/Sensors/FeatureServer/generateMapServiceDefinition?f=json&token=" + RestAppTest.adminToken(), Map.of()).body());
      assertEquals(-3.7, def.getJSONArray("layers").getJSONObject(0).getJSONObject("extent").getDouble("xmin"), def.toString());
    } finally {
      post(sensors + "/0/deleteFeatures", Map.of("f", "json", "objectIds", String.valueOf(id)));
    }
  }

  static String binCounts(String path) throws Exception {
    // Answers each returned bin's count attribute, in order, as JSON text, e.g. [2,2,1].
    JSONObject res = json(FS + path);
    return new JSONArray(res.getJSONArray("features").toList().stream().map(f -> ((Map<?, ?>) ((Map<?, ?>) f).get("attributes")).get("count")).toList()).toString();
  }

  @Test
  void queryBinsCountTheFeaturesPerBin() throws Exception {
    // Fixed-width bins of 100 start at 0 over AREA_HA. With the explicit boundaries 0, 130 and
    // 200, only two bins come back, counted over the parks opened before 1900 (ids 1, 2, 4 and 5).
    assertEquals("[2,2,1]", binCounts("/0/queryBins?f=json&bin=" + java.net.URLEncoder.encode("{\"field\":\"AREA_HA\",\"interval\":100,\"start\":0}", StandardCharsets.UTF_8)));
    assertEquals("[2,1]", binCounts("/0/queryBins?f=json&where=OPENED%3C1900&bin=" + java.net.URLEncoder.encode("{\"field\":\"AREA_HA\",\"boundaries\":[0,130,200]}", StandardCharsets.UTF_8)));
  }

  @Test
  void queryDateBinsCountTheFeaturesPerCalendarUnit() throws Exception {
    // Month bins keep a month with no rows between two filled ones as a 0 count. Year bins over
    // one inspector's rows answer the bin's lowerBoundary as a long, with both rows counted in it.
    assertEquals("[2,0,1]", binCounts("/1/queryDateBins?f=json&bin=" + java.net.URLEncoder.encode("{\"field\":\"INSPECTED\",\"unit\":\"month\"}", StandardCharsets.UTF_8)));
    JSONObject year = json(FS + "/1/queryDateBins?f=json&where=INSPECTOR%3D%27Ada%27&bin=" + java.net.URLEncoder.encode("{\"field\":\"INSPECTED\",\"unit\":\"year\"}", StandardCharsets.UTF_8))
        .getJSONArray("features").getJSONObject(0).getJSONObject("attributes");
    assertEquals(1704067200000L, year.getLong("lowerBoundary"));
    assertEquals(2, year.getInt("count"));
  }

  @Test
  void queryAnalyticRanksAndAggregatesPerPartition() throws Exception {
    // Two analytics are computed per row: a count of PARK_ID within each INSPECTOR partition
    // (BY_INSPECTOR) and a rank by INSPECTED descending (LATEST). Ordered by OBJECTID, row 1
    // belongs to a two-row partition and ranks 3, the oldest date.
    JSONArray fs = json(FS + "/1/queryAnalytic?f=json&outFields=INSPECTOR&orderByFields=OBJECTID&outAnalytics=" + java.net.URLEncoder.encode("[{\"analyticType\":\"count\","
        + "\"onAnalyticField\":\"PARK_ID\",\"outAnalyticFieldName\":\"BY_INSPECTOR\",\"analyticParameters\":{\"partitionBy\":\"INSPECTOR\"}},{\"analyticType\":\"rank\","
        + "\"outAnalyticFieldName\":\"LATEST\",\"analyticParameters\":{\"orderBy\":\"INSPECTED DESC\"}}]", StandardCharsets.UTF_8)).getJSONArray("features");
    assertEquals(2, fs.getJSONObject(0).getJSONObject("attributes").getInt("BY_INSPECTOR"), fs.toString());
    assertEquals(3, fs.getJSONObject(0).getJSONObject("attributes").getInt("LATEST"));
    assertEquals(1, fs.getJSONObject(1).getJSONObject("attributes").getInt("BY_INSPECTOR"));
  }

  @Test
  void layerImageIsThePictureSymbolOfTheRenderer() throws Exception {
    // The renderer's picture symbol named park is served as image/png bytes that begin with 0x89,
    // the first byte of the PNG signature; a name with no such symbol answers status 400.
    HttpResponse<byte[]> png = RestAppTest.bytes(FS + "/0/images/park");
    assertEquals(200, png.statusCode());
    assertEquals("image/png", png.headers().firstValue("Content-Type").orElse(""));
    assertEquals((byte) 0x89, png.body()[0]);
    assertEquals(400, RestAppTest.bytes(FS + "/0/images/lake").statusCode());
  }

  @Test
  void engineQueryDomainsAnswersTheDomainsOfTheLayersAsked() throws Exception {
    // layers=1 answers only layer 1, whose first domain has three coded values; layer 0's first
    // domain is a range.
    JSONArray countries = json(CITIES + "/queryDomains?f=json&layers=1").getJSONArray("layers");
    assertEquals(1, countries.length(), countries.toString());
    assertEquals(3, countries.getJSONObject(0).getJSONArray("domains").getJSONObject(0).getJSONArray("codedValues").length());
    assertEquals("range", json(CITIES + "/queryDomains?f=json&layers=0").getJSONArray("layers").getJSONObject(0).getJSONArray("domains").getJSONObject(0).getString("type"));
  }

  @Test
  void engineQueryDataElementsDescribesTheLayersAsked() throws Exception {
    // Layer 0 of the engine service is a feature class with four fields and ten features; without
    // layers, both layers are described.
    JSONObject cities = json(CITIES + "/queryDataElements?f=json&layers=0").getJSONArray("layers").getJSONObject(0);
    assertEquals("esriDTFeatureClass", cities.getString("datasetType"));
    assertEquals(4, cities.getJSONArray("fields").length());
    assertEquals(10, cities.getInt("featureCount"));
    assertEquals(2, json(CITIES + "/queryDataElements?f=json").getJSONArray("layers").length());
  }

  @Test
  void engineQuery3DAnswersTheMatchingFeaturesWithZWhenAsked() throws Exception {
    // Three cities have POP over 9000000. returnZ adds a z of 0 to points and a third coordinate
    // to each polygon vertex; without returnZ a point carries no z.
    JSONObject r = json(CITIES + "/0/query3D?f=json&where=POP%3E9000000&outFields=CITY_NAME&returnZ=true");
    JSONArray fs = r.getJSONArray("features");
    assertEquals(3, fs.length(), r.toString());
    assertTrue(r.getBoolean("hasZ"));
    assertEquals(0, fs.getJSONObject(0).getJSONObject("geometry").getDouble("z"));
    assertEquals(0, json(CITIES + "/1/query3D?f=json&where=NAME%3D%27Spain%27&returnZ=true").getJSONArray("features").getJSONObject(0)
        .getJSONObject("geometry").getJSONArray("rings").getJSONArray(0).getJSONArray(0).getDouble(2));
    assertFalse(json(CITIES + "/0/query3D?f=json&where=COUNTRY%3D%27Japan%27").getJSONArray("features").getJSONObject(0).getJSONObject("geometry").has("z"));
  }

  @Test
  void engineSharedTemplatesAreAddedQueriedUpdatedAndDeleted() throws Exception {
    // An added shared template gets an id, is updated by that id, and a query with outFields
    // answers only those fields. Together with the stored Capital template there are two, until
    // the delete leaves Capital alone.
    JSONArray added = new JSONArray(post(CITIES + "/sharedTemplates/add", Map.of("f", "json", "templates", "[{\"name\":\"Port\",\"description\":\"A port\"}]")).body());
    int id = added.getJSONObject(0).getInt("id");
    assertTrue(new JSONArray(post(CITIES + "/sharedTemplates/update", Map.of("f", "json", "templates", "[{\"id\":" + id + ",\"description\":\"A sea port\"}]")).body())
        .getJSONObject(0).getBoolean("success"));
    JSONArray found = json(CITIES + "/sharedTemplates/query?f=json&outFields=id,description&where=name%3D%27Port%27").getJSONArray("templates");
    assertEquals("[{\"description\":\"A sea port\",\"id\":" + id + "}]", found.toString());
    assertEquals(2, json(CITIES + "/sharedTemplates/templates?f=json").getJSONArray("templates").length());
    assertTrue(new JSONObject(post(CITIES + "/sharedTemplates/delete", Map.of("f", "json", "templateIds", String.valueOf(id))).body())
        .getJSONArray("deleteResults").getJSONObject(0).getBoolean("success"));
    assertEquals("Capital", json(CITIES + "/sharedTemplates?f=json").getJSONArray("templates").getJSONObject(0).getString("name"));
    assertEquals(1, json(CITIES + "/sharedTemplates?f=json").getJSONArray("templates").length());
  }

  /** Uploads the text as an item of the map service's uploads and stores it as an asset of layer 0 under the name given. */
  static JSONObject uploadAsset(String name, String text) throws Exception {
    // The multipart body is built by hand like the attachment uploads, with a nanoTime boundary
    // and CRLF line ends.
    String boundary = "----b" + System.nanoTime();
    String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"f\"\r\n\r\njson\r\n--" + boundary
        + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"cube.txt\"\r\n\r\n" + text + "\r\n--" + boundary + "--\r\n";
    // First step: the map service's uploads endpoint stores the file part and answers its itemID.
    // The filename sent is always cube.txt, whatever asset name is asked for.
    String item = new JSONObject(RestAppTest.http.send(HttpRequest.newBuilder(URI.create(RestAppTest.base + "/services/Samples/WorldCities/MapServer/uploads/upload"))
        .header("Content-Type", "multipart/form-data; boundary=" + boundary).POST(HttpRequest.BodyPublishers.ofString(body)).build(),
        HttpResponse.BodyHandlers.ofString()).body()).getJSONObject("item").getString("itemID");
    // Second step: uploadAssets refers to the upload by uploadId and stores it under assetName;
    // the first entry of assets, with its assetHash, is returned.
    JSONObject up = new JSONObject(post(CITIES + "/0/uploadAssets", Map.of("f", "json", "assets", "[{\"uploadId\":\"" + item + "\",\"assetName\":\"" + name + "\"}]")).body());
    return up.getJSONArray("assets").getJSONObject(0);
  }

  @Test
  void engineLayerAssetsAreUploadedQueriedServedAndCleanedUp() throws Exception {
    // After the upload, layer 0 holds two assets. The new one is found by its hash, served by that
    // hash with the uploaded text, and removed by name. After that, hasAssets for the hash is
    // false, while the layer as a whole still has an asset.
    String hash = uploadAsset("cube.obj", "v 0 0 0").getString("assetHash");
    JSONArray all = json(CITIES + "/0/queryAssets?f=json").getJSONArray("assets");
    assertEquals(2, all.length(), all.toString());
    assertEquals("cube.obj", json(CITIES + "/0/queryAssets?f=json&assetHashes=" + hash).getJSONArray("assets").getJSONObject(0).getString("assetName"));
    assertEquals("v 0 0 0", get(CITIES + "/0/assets/" + hash).body());
    assertEquals(1, new JSONObject(post(CITIES + "/0/cleanupAssets", Map.of("f", "json", "assetNames", "cube.obj")).body()).getJSONArray("assets").length());
    assertFalse(json(CITIES + "/0/hasAssets?f=json&assetHashes=" + hash).getBoolean("hasAssets"));
    assertTrue(json(CITIES + "/0/hasAssets?f=json").getBoolean("hasAssets"));
  }

  /**
   * URL-encodes a query value as UTF-8.
   */
  static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

  /** Adds a city through the map service's feature access and answers its object id. */
  static int addCity(String name, String country) throws Exception {
    // Each city added this way has POP 100 and the point -77, -12; callers delete it afterwards.
    JSONObject res = new JSONObject(post(CITIES + "/0/addFeatures", Map.of("f", "json", "features",
        "[{\"attributes\":{\"CITY_NAME\":\"" + name + "\",\"COUNTRY\":\"" + country + "\",\"POP\":100},\"geometry\":{\"x\":-77,\"y\":-12}}]")).body());
    assertTrue(res.getJSONArray("addResults").getJSONObject(0).getBoolean("success"), res.toString());
    return res.getJSONArray("addResults").getJSONObject(0).getInt("objectId");
  }

  @Test
  void engineFeatureAccessReadsTheMapServicesStoredData() throws Exception {
    // Reads through CITIES return the stored row, its popup, the attachment text and the related
    // country. getEstimates with a where counts the three cities with POP over 9000000.
    assertEquals("Paris", json(CITIES + "/0/1?f=json").getJSONObject("feature").getJSONObject("attributes").getString("CITY_NAME"));
    assertTrue(json(CITIES + "/0/1/htmlPopup?f=json").getString("content").contains("Paris"));
    assertEquals("Paris: capital of France.\n", get(CITIES + "/0/1/attachments/1").body());
    assertEquals(1, json(CITIES + "/0/queryAttachments?f=json").getJSONArray("attachmentGroups").length());
    assertEquals("France", json(CITIES + "/0/queryRelatedRecords?f=json&objectIds=1&relationshipId=0").getJSONArray("relatedRecordGroups")
        .getJSONObject(0).getJSONArray("relatedRecords").getJSONObject(0).getJSONObject("attributes").getString("NAME"));
    assertEquals(3, json(CITIES + "/0/getEstimates?f=json&where=" + enc("POP>9000000")).getInt("count"));
    // layerDefs in object form: each key is a layer id with its own where, and layer 0 answers ids
    // 6, 7 and 9.
    JSONArray layers = json(CITIES + "/query?f=json&returnIdsOnly=true&layerDefs=" + enc("{\"0\":\"POP>9000000\",\"1\":\"NAME='Spain'\"}")).getJSONArray("layers");
    assertEquals("[6,7,9]", layers.getJSONObject(0).getJSONArray("objectIds").toString());
    assertEquals(1, layers.getJSONObject(1).getJSONArray("objectIds").length());
    // the array form: each entry's where and outFields
    JSONObject paris = json(CITIES + "/query?f=json&returnGeometry=false&layerDefs=" + enc("[{\"layerId\":0,\"where\":\"OBJECTID=1\",\"outFields\":\"city_name\"}]"))
        .getJSONArray("layers").getJSONObject(0).getJSONArray("features").getJSONObject(0);
    // Only OBJECTID and the asked field come back, the field under its stored spelling and, since
    // returnGeometry is false, without geometry.
    assertTrue(paris.similar(new JSONObject("{\"attributes\":{\"OBJECTID\":1,\"CITY_NAME\":\"Paris\"}}")), paris.toString());
    assertEquals(1, json(CITIES + "/relationships?f=json").getJSONArray("relationships").getJSONObject(0).getInt("originLayerId"));
  }

  @Test
  void engineEditsChangeTheMapServicesDataAndItsChangeLog() throws Exception {
    // The change-log generation before the add. The city added and then updated after it appears
    // in extractChanges as an add that carries the updated population.
    long gen = json(CITIES + "/serverGen?f=json").getJSONObject("serverGens").getLong("serverGen");
    int id = addCity("Lima", "Peru");
    try {
      assertEquals(1, json(MAP + "/0/query?f=json&returnCountOnly=true&where=" + enc("CITY_NAME='Lima'")).getInt("count"));
      // Service-level applyEdits takes an array of per-layer edits and answers an array of
      // per-layer results.
      JSONArray updated = new JSONArray(post(CITIES + "/applyEdits", Map.of("f", "json", "edits", "[{\"id\":0,\"updates\":[{\"attributes\":{\"OBJECTID\":" + id + ",\"POP\":9750000}}]}]")).body());
      assertTrue(updated.getJSONObject(0).getJSONArray("updateResults").getJSONObject(0).getBoolean("success"), updated.toString());
      assertEquals(9750000, json(MAP + "/0/" + id + "?f=json").getJSONObject("feature").getJSONObject("attributes").getInt("POP"));
      JSONObject changes = new JSONObject(post(CITIES + "/extractChanges", Map.of("f", "json", "layers", "0", "serverGens", "{\"minServerGen\":" + gen + "}")).body());
      assertTrue(changes.getJSONArray("edits").getJSONObject(0).getJSONObject("features").getJSONArray("adds").toString().contains("9750000"), changes.toString());
    } finally {
      // The delete by COUNTRY='Peru' removes every city of that country; the count after finally
      // confirms that none remain.
      post(CITIES + "/0/deleteFeatures", Map.of("f", "json", "where", "COUNTRY='Peru'"));
    }
    assertEquals(0, json(MAP + "/0/query?f=json&returnCountOnly=true&where=" + enc("COUNTRY='Peru'")).getInt("count"));
  }

  @Test
  void engineReplicasSynchronizeWithTheMapServicesDataAndAsyncEditsLeaveAJob() throws Exception {
    // The replica keeps the one Japanese city. synchronizeReplica with client adds stores Osaka in
    // the map service's data, as the count through MAP shows.
    JSONObject replica = new JSONObject(post(CITIES + "/createReplica", Map.of("f", "json", "replicaName", "japan", "layers", "0",
        "layerQueries", "{\"0\":{\"where\":\"COUNTRY='Japan'\"}}")).body());
    assertEquals(1, replica.getJSONArray("layers").getJSONObject(0).getJSONArray("features").length(), replica.toString());
    String id = replica.getString("replicaID");
    assertEquals("japan", json(CITIES + "/replicas/" + enc(id) + "?f=json").getString("replicaName"));
    JSONObject synced = new JSONObject(post(CITIES + "/synchronizeReplica", Map.of("f", "json", "replicaID", id,
        "edits", "[{\"id\":0,\"adds\":[{\"attributes\":{\"CITY_NAME\":\"Osaka\",\"COUNTRY\":\"Japan\"}}]}]")).body());
    int osaka = synced.getJSONArray("layerEditResults").getJSONObject(0).getJSONArray("addResults").getJSONObject(0).getInt("objectId");
    assertEquals(1, json(MAP + "/0/query?f=json&returnCountOnly=true&where=" + enc("CITY_NAME='Osaka'")).getInt("count"));
    // The async delete of Osaka is read back through the path of its status URL from /services/
    // on, and the job's result must already hold a successful delete result.
    String url = new JSONObject(post(CITIES + "/0/applyEdits", Map.of("f", "json", "async", "true", "deletes", String.valueOf(osaka))).body()).getString("statusUrl");
    assertTrue(json(url.substring(url.indexOf("/services/")) + "?f=json").getJSONObject("result").getJSONArray("deleteResults").getJSONObject(0).getBoolean("success"));
    // Unregistering answers success and removes the replica from the listing.
    assertTrue(new JSONObject(post(CITIES + "/unregisterReplica", Map.of("f", "json", "replicaID", id)).body()).getBoolean("success"));
    assertFalse(get(CITIES + "/replicas?f=json").body().contains(id));
  }

  @Test
  void engineAttachmentsAreKeptWithTheMapServicesData() throws Exception {
    String boundary = "----b" + System.nanoTime();
    // The attachment is added to city 7 and deleted through CITIES, and it is read and listed
    // through MAP, since both services keep the same data.
    String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"f\"\r\n\r\njson\r\n--" + boundary
        + "\r\nContent-Disposition: form-data; name=\"attachment\"; filename=\"tokyo.txt\"\r\nContent-Type: text/plain\r\n\r\nTokyo notes\r\n--" + boundary + "--\r\n";
    JSONObject added = new JSONObject(RestAppTest.http.send(HttpRequest.newBuilder(URI.create(RestAppTest.base + CITIES + "/0/7/addAttachment"))
        .header("Content-Type", "multipart/form-data; boundary=" + boundary).POST(HttpRequest.BodyPublishers.ofString(body)).build(),
        HttpResponse.BodyHandlers.ofString()).body()).getJSONObject("addAttachmentResult");
    String att = String.valueOf(added.getInt("objectId"));
    assertEquals("Tokyo notes", get(MAP + "/0/7/attachments/" + att).body());
    assertTrue(new JSONObject(post(CITIES + "/0/7/deleteAttachments", Map.of("f", "json", "attachmentIds", att)).body())
        .getJSONArray("deleteAttachmentResults").getJSONObject(0).getBoolean("success"));
    assertEquals(0, json(MAP + "/0/7/attachments?f=json").getJSONArray("attachmentInfos").length());
  }

  @Test
  void engineReservedObjectIdsLiePastTheHighestAndAreNotHandedOutTwice() throws Exception {
    // Two ids are reserved, and the first lies past the ten stored cities. The next city added
    // gets first + 2, so ordinary adds skip reserved ids. Returning first succeeds; returning 1,
    // an existing city that was never reserved, fails.
    JSONArray reserved = new JSONObject(post(CITIES + "/0/reserveObjectIds", Map.of("f", "json", "count", "2")).body()).getJSONArray("objectIds");
    int first = reserved.getInt(0), added = addCity("Quito", "Ecuador");
    try {
      assertTrue(first > 10, reserved.toString());
      assertEquals(first + 2, added);
      JSONArray back = new JSONObject(post(CITIES + "/0/returnObjectIds", Map.of("f", "json", "objectIds", first + ",1")).body()).getJSONArray("returnResults");
      assertTrue(back.getJSONObject(0).getBoolean("success"));
      assertFalse(back.getJSONObject(1).getBoolean("success"));
    } finally {
      post(CITIES + "/0/deleteFeatures", Map.of("f", "json", "objectIds", String.valueOf(added)));
    }
  }

  @Test
  void engineConvert3DMakesBinaryGltfOfObjAssetsAndRelationshipsFor3DLeadToLayersWithAssets() throws Exception {
    try {
      // convert3D turns the stored marker.obj into marker.glb, saved as an asset whose hash
      // queryAssets reports under that name.
      JSONObject glb = new JSONObject(post(CITIES + "/0/convert3D", Map.of("f", "json", "assetNames", "marker.obj")).body()).getJSONArray("assets").getJSONObject(0);
      assertEquals("marker.glb", glb.getString("assetName"), glb.toString());
      assertEquals(glb.getString("assetHash"), json(CITIES + "/0/queryAssets?f=json&assetNames=marker.glb").getJSONArray("assets").getJSONObject(0).getString("assetHash"));
      // the tetrahedron of marker.obj: 4 vertices, 4 triangles
      de.javagl.jgltf.model.MeshPrimitiveModel mesh = new de.javagl.jgltf.model.io.GltfModelReader().readWithoutReferences(new java.io.ByteArrayInputStream(
          RestAppTest.bytes(CITIES + "/0/assets/" + glb.getString("assetHash")).body())).getMeshModels().get(0).getMeshPrimitiveModels().get(0);
      // The served bytes are parsed as binary glTF without external references; the 12 indices are
      // the 4 triangles of 3 vertices each.
      assertEquals(4, mesh.getAttributes().get("POSITION").getCount());
      assertEquals(12, mesh.getIndices().getCount());
      // An stl asset is refused with 400, and the message names its extension; an asset name that
      // is not stored answers 404.
      uploadAsset("tower.stl", "solid tower");
      JSONObject refused = new JSONObject(post(CITIES + "/0/convert3D", Map.of("f", "json", "assetNames", "tower.stl")).body()).getJSONObject("error");
      assertEquals(400, refused.getInt("code"));
      assertTrue(refused.getString("message").contains("'stl'"), refused.toString());
      assertEquals(404, new JSONObject(post(CITIES + "/0/convert3D", Map.of("f", "json", "assetNames", "none.obj")).body()).getJSONObject("error").getInt("code"));
    } finally {
      // Both the converted and the uploaded asset are removed, so layer 0's asset count is back
      // where it started.
      post(CITIES + "/0/cleanupAssets", Map.of("f", "json", "assetNames", "marker.glb,tower.stl"));
    }
    // Layer 1's relationship for 3D leads to table 0, the layer with assets; layer 0 itself lists
    // none.
    assertEquals(0, json(CITIES + "/1/relationshipsFor3D?f=json").getJSONArray("relationships").getJSONObject(0).getInt("relatedTableId"));
    assertEquals(0, json(CITIES + "/0/relationshipsFor3D?f=json").getJSONArray("relationships").length());
  }
}
