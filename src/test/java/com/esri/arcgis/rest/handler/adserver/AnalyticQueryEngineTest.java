/*
 * Asks the analytic query service of Samples/Sales, through the server RestAppTest.start brings
 * up, for sums grouped by region and for its record count. It then reads the service's resource
 * through AnalyticQueryServiceClient after clearing that service's cached entry, so the client has
 * to load the resource itself.
 */
package com.esri.arcgis.rest.handler.adserver;

import static com.esri.arcgis.rest.framework.RestAppTest.json;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.esri.arcgis.rest.framework.RestAppTest;
import com.esri.arcgis.rest.server.adserver.AnalyticQueryServiceClient;
import com.esri.arcgis.rest.server.util.ClientUtil;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import org.json.JSONArray;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Samples/Sales (provider ADS, loaded through the type registry): grouped statistics over stored records. */
class AnalyticQueryEngineTest {
  static final String AQ = "/services/Samples/Sales/AnalyticQueryServer";

  @BeforeAll
  static void up() throws Exception { RestAppTest.start(); }

  @Test
  void queryGroupsAndSums() throws Exception {
    // outStatistics is a JSON array sent URL-encoded; it sums AMOUNT into an output field named
    // total.
    String stats = URLEncoder.encode("[{\"statisticType\":\"sum\",\"onStatisticField\":\"AMOUNT\",\"outStatisticFieldName\":\"total\"}]", StandardCharsets.UTF_8);
    // The where keeps only Bikes rows, and grouping by REGION answers three groups, the first
    // totalling 3600; queryInfo below counts all five stored records, unfiltered.
    JSONArray f = json(AQ + "/query?f=json&groupByFieldsForStatistics=REGION&outStatistics=" + stats + "&where=" + URLEncoder.encode("PRODUCT='Bikes'", StandardCharsets.UTF_8)).getJSONArray("features");
    assertEquals(3, f.length());
    assertEquals(3600, f.getJSONObject(0).getJSONObject("attributes").getDouble("total"), 0);
    assertEquals(5, json(AQ + "/queryInfo?f=json").getInt("recordCount"));
  }

  @Test
  void resourceAsFirstCallReadsTheServiceUnderItsOwnType() throws Exception {
    // Clearing the cache key adserver:Samples/Sales makes getResource the first read of the
    // service, which must still report provider ADS.
    ClientUtil.clearPassThruCache("adserver:Samples/Sales");
    assertEquals("ADS", new AnalyticQueryServiceClient("Samples/Sales").getResource().toResponseJson().getString("provider"));
  }
}
