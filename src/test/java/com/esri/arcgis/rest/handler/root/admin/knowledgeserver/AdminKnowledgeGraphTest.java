/*
 * Exercises the admin endpoints of the knowledge graph service at KG: describe, status and
 * refresh, definition and feature updates, data model and named-type edits, and constraint rules.
 * Before any test, the graph file on disk is read into saved. restore writes those bytes back and
 * clears the server cache, so later reads see the original graph; editing tests call it in
 * finally, and it runs once more after all tests. post sends one form parameter with the class's
 * token, and dataModel parses the reply of the pbf data model query as UTF-8 JSON text.
 */
package com.esri.arcgis.rest.handler.root.admin.knowledgeserver;

import static com.esri.arcgis.rest.handler.knowledgeserver.KnowledgeGraphTest.KG;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.rest.framework.RestAppTest;
import com.esri.arcgis.rest.handler.knowledgeserver.KnowledgeGraphTest;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The knowledge graph admin of Samples/Graph: describe, status, refresh, definition, data model, named types, constraint rules. */
public class AdminKnowledgeGraphTest {

  static final String ADMIN = "/admin" + KG;
  /**
   * Holds the graph file's bytes as they were before any test edited them; restore writes them
   * back unchanged.
   */
  private static byte[] saved;
  /**
   * The admin token is fetched once in up and used by every admin request in the class, including
   * the cache clear in restore.
   */
  private static String token;

  @BeforeAll
  static void up() throws Exception {
    RestAppTest.start();
    // The file must be read after start and before any test, so that saved holds the unedited
    // graph.
    saved = Files.readAllBytes(KnowledgeGraphTest.graphFile().toPath());
    token = RestAppTest.adminToken();
  }

  @AfterAll
  static void restore() throws Exception {
    Files.write(KnowledgeGraphTest.graphFile().toPath(), saved);
    // The cache is cleared after the write, so the next request reads the restored file instead of
    // a copy of the edited graph held in memory.
    RestAppTest.get("/admin/cache/clear?f=json&token=" + token);
  }

  /**
   * f=json and the token go in the query string, and the single form parameter carries the value.
   * The parsed reply holds either success or an error object, and callers check which.
   */
  static JSONObject post(String path, String param, String json) throws Exception {
    return new JSONObject(RestAppTest.post(path + "?f=json&token=" + token, Map.of(param, json)).body());
  }

  static JSONObject dataModel() throws Exception {
    return new JSONObject(new String(RestAppTest.bytes(KG + "/dataModel/queryDataModel?f=pbf").body(), StandardCharsets.UTF_8));
  }

  @Test
  void describeStatusAndRefresh() throws Exception {
    JSONObject d = RestAppTest.json(ADMIN + "?f=json&token=" + token);
    // The sample graph describes three relationships, and the message shows the whole description
    // if the count differs.
    assertEquals(3, d.getInt("relationshipCount"), d.toString());
    assertEquals("Started", RestAppTest.json(ADMIN + "/status?f=json&token=" + token).getString("status"));
    assertTrue(RestAppTest.json(ADMIN + "/refresh?f=json&token=" + token).getBoolean("success"));
  }

  @Test
  void updateDefinitionChangesWhatTheServiceDescribes() throws Exception {
    try {
      // The updateDefinition parameter carries a JSON object, and its serviceDescription replaces
      // the one that the public description then reads back.
      assertTrue(post(ADMIN + "/updateDefinition", "updateDefinition", "{\"serviceDescription\":\"Renamed by admin\"}").getBoolean("success"));
      assertEquals("Renamed by admin", RestAppTest.json(KG + "?f=json").getString("serviceDescription"));
      assertTrue(post(ADMIN + "/updateFeature", "updateFeature", "{\"provenance\":true}").getBoolean("success"));
      assertTrue(RestAppTest.json(KG + "?f=json").getJSONObject("features").getBoolean("provenance"));
    } finally {
      // Restoring the file and cache undoes both the renamed description and the provenance
      // feature, so other tests see the sample as shipped.
      restore();
    }
  }

  @Test
  void updateDefinitionWithoutItsParameterLeavesTheRequestsOwnKeysOut() throws Exception {
    // The current description is kept so finally can put it back, because this test does not call
    // restore.
    String before = RestAppTest.json(KG + "?f=json").getString("serviceDescription");
    try {
      // Here the field is sent as its own form parameter, not inside an updateDefinition
      // parameter; the request's own keys are then taken as the definition, and the check below
      // shows that f and token are not stored with it.
      assertTrue(post(ADMIN + "/updateDefinition", "serviceDescription", "Given whole").getBoolean("success"));
      JSONObject described = RestAppTest.json(KG + "?f=json");
      assertEquals("Given whole", described.getString("serviceDescription"));
      assertFalse(described.has("token") || described.has("f"), described.toString());
    } finally {
      // Writes the saved description back through the same parameter form the test used.
      post(ADMIN + "/updateDefinition", "serviceDescription", before);
    }
  }

  @Test
  void dataModelAndNamedTypeUpdatesShowInTheDataModel() throws Exception {
    try {
      // The update parameter merges its fields into the data model, so strict reads back as true
      // from the pbf data model query.
      assertTrue(post(ADMIN + "/dataModel/edit/update", "update", "{\"strict\":true}").getBoolean("success"));
      assertTrue(dataModel().getBoolean("strict"));
      assertTrue(post(ADMIN + "/dataModel/edit/namedTypes/Person/update", "update", "{\"alias\":\"People\"}").getBoolean("success"));
      // the named type's own page answers once
      assertEquals("{}", RestAppTest.get(ADMIN + "/dataModel/edit/namedTypes/Person?f=json&token=" + token).body());
      // Person is expected to be the first entity type in the data model, and its alias now reads
      // People.
      assertEquals("People", dataModel().getJSONArray("entityTypes").getJSONObject(0).getString("alias"));
      // Replacing entityTypes with an empty list is refused: the reply carries an error object
      // instead of success.
      assertTrue(post(ADMIN + "/dataModel/edit/update", "update", "{\"entityTypes\":[]}").has("error"));
    } finally {
      restore();
    }
  }

  @Test
  void constraintRulesAddUpdateDelete() throws Exception {
    // Constraint-rule endpoints are called with f=pbf, and their JSON bodies are sent through the
    // helpers of KnowledgeGraphTest.
    String rules = ADMIN + "/dataModel/constraintRules/";
    // The rule is added with a name and a type, and then updated by name with only an alias; the
    // type given at add time must survive the update.
    KnowledgeGraphTest.pbf(rules + "add?f=pbf&token=" + token, "{\"rules\":[{\"name\":\"onlyPeopleWork\",\"type\":\"relationshipExclusion\"}]}");
    KnowledgeGraphTest.pbf(rules + "update?f=pbf&token=" + token, "{\"rules\":[{\"name\":\"onlyPeopleWork\",\"alias\":\"Only people work\"}]}");
    JSONArray stored = dataModel().getJSONArray("constraintRules");
    assertEquals("Only people work", stored.getJSONObject(0).getString("alias"));
    assertEquals("relationshipExclusion", stored.getJSONObject(0).getString("type"));
    // Adding a rule whose name is already stored is answered with text containing "exists". send
    // returns raw bytes, so they are decoded as UTF-8 before the check.
    assertTrue(new String(KnowledgeGraphTest.send(rules + "add?f=pbf&token=" + token, "application/octet-stream",
        "{\"rules\":[{\"name\":\"onlyPeopleWork\"}]}").body(), StandardCharsets.UTF_8).contains("exists"));
    // Deleting by name leaves zero rules, so this test needs no restore; ending at zero also shows
    // that the sample held no other constraint rules.
    KnowledgeGraphTest.pbf(rules + "delete?f=pbf&token=" + token, "{\"names\":[\"onlyPeopleWork\"]}");
    assertEquals(0, dataModel().getJSONArray("constraintRules").length());
  }
}
