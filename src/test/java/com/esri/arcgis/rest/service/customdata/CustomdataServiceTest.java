/*
 * Checks the custom-data feature service Hosted/Trees: the service's layer list, the layer's own
 * description, the layers resource, and two queries on its data. One query filters on height and
 * reads back the object ids, and one counts matches of a LIKE pattern.
 */
package com.esri.arcgis.rest.service.customdata;

import static com.esri.arcgis.rest.framework.RestAppTest.json;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.esri.arcgis.rest.framework.RestAppTest;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A custom-data feature service (Hosted/Trees) answered by the custom-data provider through CDFRouter. */
class CustomdataServiceTest {

  static final String FS = "/services/Hosted/Trees/FeatureServer";

  @BeforeAll
  static void up() throws Exception {
    RestAppTest.start();
  }

  @Test
  void providerDescribesAndQueriesItsDataFile() throws Exception {
    assertEquals("Trees", json(FS + "?f=json").getJSONArray("layers").getJSONObject(0).getString("name"));
    // The layer names id as its object id field; the query below reads that field from each
    // feature.
    assertEquals("id", json(FS + "/0?f=json").getString("objectIdField"));
    assertEquals("Trees", json(FS + "/layers?f=json").getJSONArray("layers").getJSONObject(0).getString("name"));
    // The where clause height>20 is URL-encoded as height%3E20. outFields asks only for name, yet
    // the ids read below are expected among the attributes.
    JSONObject res = json(FS + "/0/query?f=json&where=height%3E20&outFields=name&returnGeometry=false");
    // Collects attributes.id of each returned feature in reply order, so the expected ids 1, 3 and
    // 4 must also come back in that order.
    assertEquals("[1,3,4]", new org.json.JSONArray(res.getJSONArray("features").toList().stream()
        .map(f -> ((java.util.Map<?, ?>) ((java.util.Map<?, ?>) f).get("attributes")).get("id")).toList()).toString());
    // Encodes species LIKE 'Salix%' and expects exactly one match in the count-only reply.
    assertEquals(1, json(FS + "/0/query?f=json&returnCountOnly=true&where=species%20LIKE%20%27Salix%25%27").getInt("count"));
  }
}
