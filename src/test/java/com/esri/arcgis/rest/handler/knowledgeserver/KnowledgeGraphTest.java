/*
 * Exercises the Samples/Graph knowledge graph service over HTTP through the shared test app. The
 * graph file's bytes are read before any test and written back after all of them, so what the
 * tests write to that file does not outlast the class. Requests go through send, which posts a
 * body with a chosen content type. pbf posts JSON text as an octet stream and parses the reply as
 * JSON, while query and search post url-encoded forms and split the streamed answer into a header
 * frame and row frames. Jobs such as data model sync, export, replica creation and synchronize
 * answer a jobId whose status and results are read under jobs/<id>.
 */
package com.esri.arcgis.rest.handler.knowledgeserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.rest.framework.RestAppTest;
import com.esri.kgs.core.util.CoreUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The knowledge graph service Samples/Graph over HTTP: service, graph query/search/applyEdits, data model and its edits,
 * jobs, client data, data transfer, replicas. The graph file is put back after the class.
 */
public class KnowledgeGraphTest {

  /**
   * Service path that every request of this class starts with.
   */
  public static final String KG = "/services/Samples/Graph/KnowledgeGraphServer";
  /**
   * Contents of graph.json before the tests, kept in memory for restore.
   */
  private static byte[] saved;

  @BeforeAll
  static void up() throws Exception {
    RestAppTest.start();
    // Snapshot taken once, before any test edits the graph through the service.
    saved = Files.readAllBytes(graphFile().toPath());
  }

  @AfterAll
  static void restore() throws Exception {
    // Overwrites the file with the snapshot, whatever the tests wrote to it.
    Files.write(graphFile().toPath(), saved);
  }

  public static File graphFile() {
    // The graph lives in graph.json, inside this service's directory in the site's config store.
    return new File(SiteManager.getInstance().getConfigStore().serviceDir("Samples", "Graph", "KnowledgeGraphServer"), "graph.json");
  }

  /** A POST with a body of the given content type; answers the raw bytes. */
  public static HttpResponse<byte[]> send(String path, String contentType, String body) throws Exception {
    // The URL is RestAppTest.base plus the path; the body is read as bytes because streamed
    // answers are binary frames, not text.
    return RestAppTest.http.send(HttpRequest.newBuilder(URI.create(RestAppTest.base + path)).header("Content-Type", contentType)
        .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofByteArray());
  }

  /** POST of a JSON body as the graph engine's binary input (application/octet-stream). */
  public static JSONObject pbf(String path, String body) throws Exception {
    // The body is plain JSON text despite the octet-stream type, and the answer is parsed as JSON;
    // a non-200 status fails the test, with the body as the message.
    HttpResponse<byte[]> res = send(path, "application/octet-stream", body);
    assertEquals(200, res.statusCode(), new String(res.body(), StandardCharsets.UTF_8));
    return new JSONObject(new String(res.body(), StandardCharsets.UTF_8));
  }

  /**
   * Joins key/value pairs into a form body with only the values url-encoded; a trailing key
   * without a value is dropped, since the loop needs i + 1 in range. Example:
   * form("f","pbf","q","a b") gives f=pbf&q=a+b.
   */
  public static String form(String... kv) {
    StringBuilder s = new StringBuilder();
    // No & goes before the first pair, one goes before each later pair.
    for (int i = 0; i + 1 < kv.length; i += 2)
      s.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], StandardCharsets.UTF_8));
    return s.toString();
  }

  /** The frames of a streamed query/search answer: header object first, then one JSON array per row. */
  static List<Object> frames(InputStream in) throws Exception {
    List<Object> out = new ArrayList<>();
    // The header frame is read without a check, so an answer with no frames at all fails here
    // rather than giving an empty list.
    byte[] f = CoreUtils.parseDelimitedBytes(in);
    out.add(new JSONObject(new String(f, StandardCharsets.UTF_8)));
    // Reads until parseDelimitedBytes answers null, which marks the end of the stream; each later
    // frame is one result row, as a JSON array.
    while ((f = CoreUtils.parseDelimitedBytes(in)) != null)
      out.add(new JSONArray(new String(f, StandardCharsets.UTF_8)));
    return out;
  }

  /**
   * Reads error.code from a JSON error body; the HTTP status is not looked at.
   */
  static int errorCode(HttpResponse<byte[]> res) {
    return new JSONObject(new String(res.body(), StandardCharsets.UTF_8)).getJSONObject("error").getInt("code");
  }

  static List<Object> query(String cypher) throws Exception {
    // Posts the openCypher text with f=pbf, then requires a 200 protobuf answer flagged by the
    // stream-response header before splitting it into frames.
    HttpResponse<byte[]> res = send(KG + "/graph/query", "application/x-www-form-urlencoded", form("f", "pbf", "openCypherQuery", cypher));
    assertEquals(200, res.statusCode());
    assertEquals("application/x-protobuf", res.headers().firstValue("Content-Type").orElse(""));
    assertEquals("true", res.headers().firstValue("X-Esri-Stream-Response").orElse(""));
    // This POST answer is framed as it comes, whereas the GET answer in
    // queryByGetAnswersGzippedFramesAndBadQueryIsAnError is gzip-decoded first.
    return frames(new ByteArrayInputStream(res.body()));
  }

  static List<Object> search(String text) throws Exception {
    // Unlike query, search checks neither status nor headers, so a failing answer only shows up as
    // a parse error in frames.
    return frames(new ByteArrayInputStream(send(KG + "/graph/search", "application/x-www-form-urlencoded",
        form("f", "pbf", "searchQuery", text)).body()));
  }

  @Test
  void serviceDescribesItself() throws Exception {
    JSONObject service = RestAppTest.json(KG + "?f=json");
    assertTrue(service.getString("serviceDescription").contains("knowledge graph"), service.toString());
    // The capabilities must be exactly Query,Editing, in that order.
    assertEquals("Query,Editing", service.getString("capabilities"));
  }

  @Test
  void dataModelListsTheStoredTypes() throws Exception {
    // The data model is requested with f=pbf but its bytes are parsed directly as JSON text.
    JSONObject dm = new JSONObject(new String(RestAppTest.bytes(KG + "/dataModel/queryDataModel?f=pbf").body(), StandardCharsets.UTF_8));
    List<String> names = new ArrayList<>();
    // Entity and relationship type names go into one list; containsAll ignores order and any extra
    // types.
    for (String k : new String[] { "entityTypes", "relationshipTypes" })
      for (Object t : dm.getJSONArray(k))
        names.add(((JSONObject) t).getString("name"));
    assertTrue(names.containsAll(List.of("Person", "Organization", "WorksFor", "Knows")), names.toString());
  }

  @Test
  void queryOfOneTypeStreamsItsStoredEntities() throws Exception {
    // Frame 0 is the header, whose headerKeys are the returned variables; every later frame is a
    // row holding one entity.
    List<Object> f = query("MATCH (p:Person) RETURN p");
    assertEquals(List.of("p"), ((JSONObject) f.get(0)).getJSONArray("headerKeys").toList());
    List<String> names = new ArrayList<>();
    for (Object row : f.subList(1, f.size())) {
      JSONObject e = ((JSONArray) row).getJSONObject(0);
      assertEquals("Person", e.getString("_typeName"));
      assertEquals("entity", e.getString("_objectType"));
      names.add(e.getJSONObject("_properties").getString("name"));
    }
    assertTrue(names.containsAll(List.of("Ada Lovelace", "Charles Babbage", "Mary Somerville")), names.toString());
    // Royal Society is an Organization (see the WorksFor query below), so a Person match must
    // leave it out.
    assertFalse(names.contains("Royal Society"));

    // 'mary' in lower case still matches Mary Somerville; two frames mean the header plus that one
    // row.
    List<Object> born = query("MATCH (p:Person) WHERE p.born < 1800 AND p.name CONTAINS 'mary' RETURN p.name");
    assertEquals(2, born.size());
    assertEquals("Mary Somerville", ((JSONArray) born.get(1)).getString(0));

    // The node map filters organizations by city; a row lists the three returned values in order,
    // and there is a single row.
    List<Object> works = query("MATCH (a:Person)-[r:WorksFor]->(o:Organization {city: 'London'}) RETURN a.name, r.since, o.name");
    assertEquals(new JSONArray("[\"Mary Somerville\",1826,\"Royal Society\"]").toString(), works.get(1).toString());
    assertEquals(2, works.size());
  }

  @Test
  void queryByGetAnswersGzippedFramesAndBadQueryIsAnError() throws Exception {
    // Same kind of query over GET: this answer is gzip-encoded, so the body is unzipped before
    // framing, and LIMIT 1 leaves the header plus one row.
    HttpResponse<byte[]> res = RestAppTest.bytes(KG + "/graph/query?f=pbf&openCypherQuery="
        + URLEncoder.encode("MATCH (o:Organization) RETURN o.city LIMIT 1", StandardCharsets.UTF_8));
    assertEquals("gzip", res.headers().firstValue("content-encoding").orElse(""));
    List<Object> f = frames(new GZIPInputStream(new ByteArrayInputStream(res.body())));
    assertEquals(2, f.size());

    // A DELETE query is refused; only the message text is checked, not the status.
    HttpResponse<byte[]> bad = send(KG + "/graph/query", "application/x-www-form-urlencoded", form("f", "pbf", "openCypherQuery", "DELETE n"));
    assertTrue(new String(bad.body(), StandardCharsets.UTF_8).contains("Unsupported openCypher query"));
  }

  @Test
  void addedEntityIsFoundBySearchAndDeleteRemovesIt() throws Exception {
    // The new Person's generated _id comes back in entityAddResults and is used for the update,
    // the relationship and the delete below.
    JSONObject added = pbf(KG + "/graph/applyEdits?f=pbf",
        "{\"entityAdds\":[{\"_typeName\":\"Person\",\"_properties\":{\"name\":\"Grace Hopper\",\"born\":1906}}]}");
    assertFalse(added.getBoolean("hasError"));
    String id = added.getJSONArray("entityAddResults").getJSONObject(0).getString("_id");
    // Mixed case still finds exactly the new entity: the header plus one row whose _id is the
    // added one.
    List<Object> hits = search("grace HOPPER");
    assertEquals(2, hits.size(), hits.toString());
    assertEquals(id, ((JSONArray) hits.get(1)).getJSONObject(0).getString("_id"));

    pbf(KG + "/graph/applyEdits?f=pbf", "{\"entityUpdates\":[{\"_id\":\"" + id + "\",\"_properties\":{\"name\":\"Rear Admiral Hopper\"}}]}");
    // After the rename 'grace' no longer matches, leaving only the header, so search reads the
    // current property values.
    assertEquals(1, search("grace").size());
    // Links the new person by Knows to an entity already stored, keeping the relationship's
    // generated _id.
    String knows = pbf(KG + "/graph/applyEdits?f=pbf", "{\"relationshipAdds\":[{\"_typeName\":\"Knows\",\"_originEntityId\":\"" + id
        + "\",\"_destinationEntityId\":\"{6F2C1A10-0000-4000-8000-000000000001}\"}]}").getJSONArray("relationshipAddResults").getJSONObject(0).getString("_id");
    // the relationship goes with the deleted entity and is listed as deleted, once, also where the same edits delete it
    JSONObject deleted = pbf(KG + "/graph/applyEdits?f=pbf", "{\"entityDeletes\":[{\"_typeName\":\"Person\",\"_ids\":[\"" + id + "\"]}],"
        + "\"relationshipDeletes\":[{\"_typeName\":\"Knows\",\"_ids\":[\"" + knows + "\"]}]}");
    assertEquals("[{\"_id\":\"" + knows + "\"}]", deleted.getJSONArray("relationshipDeleteResults").toString(), deleted.toString());
    // 'hopper' now finds nothing: only the header frame.
    assertEquals(1, search("hopper").size());

    HttpResponse<byte[]> wrongType = send(KG + "/graph/applyEdits?f=pbf", "application/octet-stream",
        "{\"entityAdds\":[{\"_typeName\":\"Planet\",\"_properties\":{}}]}");
    // An add of an unknown type is refused with a message that names the type.
    assertTrue(new String(wrongType.body(), StandardCharsets.UTF_8).contains("No entity type 'Planet'"));
    HttpResponse<byte[]> notPbf = send(KG + "/graph/applyEdits?f=pbf", "application/x-www-form-urlencoded", "x=1");
    // applyEdits reads only a pbf stream body; a url-encoded form is refused.
    assertTrue(new String(notPbf.body(), StandardCharsets.UTF_8).contains("must be pbf stream"));
  }

  @Test
  void reservedObjectIdsFollowOnAndStayOutOfTheDataModel() throws Exception {
    // The same form, asking for two Person ids, is used for the first and third calls.
    String reserve = form("f", "json", "typeName", "Person", "requestedCount", "2");
    JSONArray first = new JSONObject(new String(send(KG + "/graph/reserveObjectIds", "application/x-www-form-urlencoded", reserve).body(),
        StandardCharsets.UTF_8)).getJSONArray("objectIds");
    // a count below 1 reserves nothing: the next ids still follow on
    send(KG + "/graph/reserveObjectIds", "application/x-www-form-urlencoded", form("f", "json", "typeName", "Person", "requestedCount", "-5"));
    JSONArray next = new JSONObject(new String(send(KG + "/graph/reserveObjectIds", "application/x-www-form-urlencoded", reserve).body(),
        StandardCharsets.UTF_8)).getJSONArray("objectIds");
    // If the first call gave n and n+1, the next must start at n+2, which shows that the -5 call
    // reserved none.
    assertEquals(first.getLong(1) + 1, next.getLong(0), next.toString());
    // The reservation counter does not show in the data model.
    assertFalse(new String(RestAppTest.bytes(KG + "/dataModel/queryDataModel?f=pbf").body(), StandardCharsets.UTF_8).contains("nextObjectId"));
  }

  @Test
  void dataModelEditsAddAndRemoveANamedTypeWithFields() throws Exception {
    // Adds an entity type, then a string field on it, and checks that the field appears in the
    // data model.
    pbf(KG + "/dataModel/edit/namedTypes/add?f=pbf", "{\"entityTypes\":[{\"name\":\"Document\"}]}");
    pbf(KG + "/dataModel/edit/namedTypes/Document/fields/add?f=pbf",
        "{\"properties\":[{\"name\":\"title\",\"fieldType\":\"esriFieldTypeString\"}]}");
    assertTrue(new String(RestAppTest.bytes(KG + "/dataModel/queryDataModel?f=pbf").body(), StandardCharsets.UTF_8).contains("\"title\""));
    // Delete answers the removed type's name under deleted, after which the name is gone from the
    // data model.
    assertEquals("Document", pbf(KG + "/dataModel/edit/namedTypes/Document/delete?f=pbf", "").getString("deleted"));
    assertFalse(new String(RestAppTest.bytes(KG + "/dataModel/queryDataModel?f=pbf").body(), StandardCharsets.UTF_8).contains("Document"));
    // a type with stored entities stays
    String refused = new String(send(KG + "/dataModel/edit/namedTypes/Person/delete?f=pbf", "application/octet-stream", "").body(),
        StandardCharsets.UTF_8);
    // Person has stored entities, so its delete is refused with this message.
    assertTrue(refused.contains("still has stored entities"), refused);
  }

  @Test
  void syncDataModelRunsAsJobWithStatusAndResults() throws Exception {
    // syncDataModel answers a job handle rather than results; jobUrl must end with this service's
    // rest path plus jobs/<id>.
    JSONObject job = pbf(KG + "/dataModel/syncDataModel?f=pbf", "");
    String id = job.getString("jobId");
    assertTrue(job.getString("jobUrl").endsWith("/arcgis/rest" + KG + "/jobs/" + id), job.toString());
    // The status is read straight after submission, with no polling, and must already be
    // succeeded.
    assertEquals("esriJobSucceeded", new JSONObject(new String(RestAppTest.bytes(KG + "/jobs/" + id + "/status?f=pbf").body(),
        StandardCharsets.UTF_8)).getString("status"));
    assertTrue(new JSONObject(new String(RestAppTest.bytes(KG + "/jobs/" + id + "/results?f=pbf").body(), StandardCharsets.UTF_8))
        .getJSONObject("results").has("added"));
    // An unknown job id gives a 400 error in the JSON body.
    assertEquals(400, errorCode(RestAppTest.bytes(KG + "/jobs/nojob/status?f=pbf")));
  }

  @Test
  void clientDataUpsertFetchDelete() throws Exception {
    // Upserts a keyed value, then finds it in the full listing and by fetch, and finds it gone
    // after delete.
    pbf(KG + "/clientData/upsert?f=pbf", "{\"clientData\":{\"testKey\":{\"zoom\":3}}}");
    assertTrue(new String(RestAppTest.bytes(KG + "/clientData?f=pbf").body(), StandardCharsets.UTF_8).contains("testKey"));
    assertEquals(3, pbf(KG + "/clientData/fetch?f=pbf", "{\"keys\":[\"testKey\"]}").getJSONObject("clientData")
        .getJSONObject("testKey").getInt("zoom"));
    pbf(KG + "/clientData/delete?f=pbf", "{\"keys\":[\"testKey\"]}");
    assertFalse(new String(RestAppTest.bytes(KG + "/clientData?f=pbf").body(), StandardCharsets.UTF_8).contains("testKey"));
  }

  @Test
  void exportJobAnswersTheNamedTypes() throws Exception {
    // Export runs as a job; namedTypes is a JSON array sent in a single form field.
    HttpResponse<byte[]> res = send(KG + "/dataTransfer/export", "application/x-www-form-urlencoded",
        form("f", "pbf", "namedTypes", "[\"Organization\"]"));
    String id = new JSONObject(new String(res.body(), StandardCharsets.UTF_8)).getString("jobId");
    JSONObject results = new JSONObject(new String(RestAppTest.bytes(KG + "/jobs/" + id + "/results?f=pbf").body(),
        StandardCharsets.UTF_8)).getJSONObject("results");
    // Only Organization was asked for: two entities and no relationships.
    assertEquals(2, results.getJSONArray("entities").length());
    assertEquals(0, results.getJSONArray("relationships").length());
  }

  @Test
  void replicaCreateListDefinitionSynchronizeUnregister() throws Exception {
    // The flat pairs are f, requestedReplicaName=orgs, replicaDefinition=replicaFilters and
    // et_0_typeName=Organization.
    HttpResponse<byte[]> res = send(KG + "/replicas/create", "application/x-www-form-urlencoded",
        form("f", "pbf", "requestedReplicaName", "orgs", "replicaDefinition", "replicaFilters", "et_0_typeName", "Organization"));
    String job = new JSONObject(new String(res.body(), StandardCharsets.UTF_8)).getString("jobId");
    // Creation is a job as well; its results carry the new replicaId.
    String id = new JSONObject(new String(RestAppTest.bytes(KG + "/jobs/" + job + "/results?f=pbf").body(), StandardCharsets.UTF_8))
        .getJSONObject("results").getString("replicaId");
    assertTrue(new String(RestAppTest.bytes(KG + "/replicas?f=pbf").body(), StandardCharsets.UTF_8).contains(id));
    JSONObject def = new JSONObject(new String(RestAppTest.bytes(KG + "/replicas/" + id + "?f=pbf").body(), StandardCharsets.UTF_8));
    assertEquals("orgs", def.getJSONObject("replicaDefinition").getString("replicaName"));

    // Synchronize is another job, and its content holds the two Organization entities that the
    // replica covers.
    String sync = pbf(KG + "/replicas/" + id + "/synchronize?f=pbf", "").getString("jobId");
    JSONArray content = new JSONObject(new String(RestAppTest.bytes(KG + "/jobs/" + sync + "/results?f=pbf").body(),
        StandardCharsets.UTF_8)).getJSONObject("results").getJSONArray("content");
    assertEquals(2, content.length());
    // A replica id that is not a UUID gives a 400 error.
    assertEquals(400, errorCode(RestAppTest.bytes(KG + "/replicas/not-a-uuid?f=pbf")));

    // Unregister takes ids as numbered replicaId_N fields; afterwards the id is gone from the
    // listing.
    send(KG + "/replicas/unregister", "application/x-www-form-urlencoded", form("f", "pbf", "replicaId_0", id));
    assertFalse(new String(RestAppTest.bytes(KG + "/replicas?f=pbf").body(), StandardCharsets.UTF_8).contains(id));
  }
}
