/*
 * Checks the BufferPoints task of Samples/Buffer: its description, validation, synchronous
 * execute, and submitJob polled to its results. It also checks the result map service that draws a
 * job's output. IN and distance build the two inputs as URL-encoded JSON. Each job test polls the
 * job status until it succeeds before reading results, because submitJob returns before the job
 * finishes.
 */
package com.esri.arcgis.rest.handler.gpserver;

import static com.esri.arcgis.rest.framework.RestAppTest.get;
import static com.esri.arcgis.rest.framework.RestAppTest.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.rest.framework.RestAppTest;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The stored buffer task of Samples/Buffer: task description, execute, submitJob to results, cancel. */
class GPServerEngineTest {
  static final String GP = "/services/Samples/Buffer/GPServer";
  /**
   * Holds one point feature at Paris in longitude and latitude, prefixed with & so it can be
   * appended to any URL.
   */
  static final String IN = "&Input_Features=" + URLEncoder.encode("{\"features\":[{\"geometry\":{\"x\":2.35,\"y\":48.86}}]}", StandardCharsets.UTF_8);

  @BeforeAll
  static void up() throws Exception { RestAppTest.start(); }

  /**
   * Builds the Distance input in kilometres, URL-encoded and prefixed with &.
   */
  static String distance(int km) { return "&Distance=" + URLEncoder.encode("{\"distance\":" + km + ",\"units\":\"esriKilometers\"}", StandardCharsets.UTF_8); }

  @Test
  void serviceAndTaskDescribeTheStoredTask() throws Exception {
    assertEquals("BufferPoints", json(GP + "?f=json").getJSONArray("tasks").getString(0));
    // The task description lists three parameters.
    assertEquals(3, json(GP + "/BufferPoints?f=json").getJSONArray("parameters").length());
    // An unknown task name is answered with "Invalid URL", read from the raw body.
    assertEquals("Invalid URL", new JSONObject(get(GP + "/NoSuchTask?f=json").body()).getJSONObject("error").getString("message"));
    assertTrue(get(GP + "/BufferPoints/metadata").body().contains("<resTitle>BufferPoints</resTitle>"));
    // Without Input_Features, validation reports the inputs invalid instead of returning an error.
    assertEquals(false, json(GP + "/BufferPoints/validate?f=json" + distance(1)).getBoolean("valid"));
    assertEquals(true, json(GP + "/BufferPoints/validate?f=json" + IN + distance(1)).getBoolean("valid"));
  }

  @Test
  void submitJobCanBeFollowedToItsResult() throws Exception {
    String id = json(GP + "/BufferPoints/submitJob?f=json" + IN + distance(5)).getString("jobId");
    JSONObject job = null;
    // The loop polls at most 50 times, sleeping 100 ms after each poll (about 5 s in all). It
    // stops early once the status reads esriJobSucceeded, and job starts null so the first request
    // always happens.
    for (int i = 0; i < 50 && (job == null || !job.getString("jobStatus").equals("esriJobSucceeded")); i++, Thread.sleep(100))
      job = json(GP + "/jobs/" + id + "?f=json");
    assertEquals("esriJobSucceeded", job.getString("jobStatus"));
    // By default the result value is a map image reference, while returnType=data returns the
    // features themselves.
    assertTrue(json(GP + "/BufferPoints/jobs/" + id + "/results/Output_Polygons?f=json").getJSONObject("value").has("mapImage"));
    JSONObject poly = json(GP + "/BufferPoints/jobs/" + id + "/results/Output_Polygons?f=json&returnType=data").getJSONObject("value").getJSONArray("features").getJSONObject(0).getJSONObject("geometry");
    // 5 km east on the ground at 48.86 N, where a degree of longitude is 73,376.66 m on the WGS 84 ellipsoid
    assertEquals(2.35 + 5000 / 73376.66, poly.getJSONArray("rings").getJSONArray(0).getJSONArray(0).getDouble(0), 1e-5);
    assertEquals(5, json(GP + "/BufferPoints/jobs/" + id + "/inputs/Distance?f=json").getJSONObject("value").getInt("distance"));
    // Cancelling a job that has already finished leaves its status at esriJobSucceeded.
    assertEquals("esriJobSucceeded", json(GP + "/BufferPoints/jobs/" + id + "/cancel?f=json").getString("jobStatus"));
  }

  @Test
  void theResultMapServiceDrawsTheJobsResult() throws Exception {
    String id = json(GP + "/BufferPoints/submitJob?f=json" + IN + distance(50)).getString("jobId");
    // This poll sleeps only while the job is unfinished, with the same limit of 50 tries.
    for (int i = 0; i < 50 && !json(GP + "/jobs/" + id + "?f=json").getString("jobStatus").equals("esriJobSucceeded"); i++)
      Thread.sleep(100);
    String job = "/services/Samples/Buffer/MapServer/jobs/" + id;
    // The view is 0 to 5 E and 47 to 51 N drawn in 100 by 80 pixels at 96 dpi, and a tolerance of
    // 1 pixel keeps identify close to the point.
    String view = "&mapExtent=0,47,5,51&imageDisplay=100,80,96&tolerance=1";
    // Paris lies inside the 50 km buffer, so identify finds the one result polygon.
    assertEquals(1, json(job + "/identify?f=json&geometry=2.35,48.86" + view).getJSONArray("results").length());
    // 4.9 E 50.9 N is about 2.55 degrees of longitude from Paris, well beyond 50 km, so nothing is
    // found.
    assertEquals(0, json(job + "/identify?f=json&geometry=4.9,50.9" + view).getJSONArray("results").length());
    assertEquals(80, json(job + "/export?f=json&bbox=0,47,5,51&size=100,80").getInt("height"));
    // The error message for an unknown job names its id.
    assertTrue(json("/services/Samples/Buffer/MapServer/jobs/nojob?f=json").getJSONObject("error").getString("message").contains("nojob"));
  }

  @Test
  void executeRunsTheTaskAndChecksRequiredInputs() throws Exception {
    assertEquals(1, json(GP + "/BufferPoints/execute?f=json" + IN + distance(1)).getJSONArray("results").length());
    // A missing required input is reported in the error details by parameter name.
    assertTrue(json(GP + "/BufferPoints/execute?f=json" + distance(1)).getJSONObject("error").getJSONArray("details").getString(0).contains("Input_Features"));
    // esriNauticalMile, in the singular, is not an accepted unit, so the Distance value is
    // rejected.
    assertEquals("Invalid value for parameter Distance", json(GP + "/BufferPoints/execute?f=json" + IN + "&Distance=" + URLEncoder.encode("{\"distance\":5,\"units\":\"esriNauticalMile\"}", StandardCharsets.UTF_8))
        .getJSONObject("error").getJSONArray("details").getString(0));
    // 5 nautical miles (9,260 m) round (0, 0) of Web Mercator, buffered in its plane: 9,260 m east, 0.083184 degrees
    JSONObject r = json(GP + "/BufferPoints/execute?f=json&Input_Features=" + URLEncoder.encode("{\"spatialReference\":{\"wkid\":102100},\"features\":[{\"geometry\":{\"x\":0,\"y\":0}}]}", StandardCharsets.UTF_8)
        + "&Distance=" + URLEncoder.encode("{\"distance\":5,\"units\":\"esriNauticalMiles\"}", StandardCharsets.UTF_8));
    // 6,378,137 times pi/180 gives 111,319.49 Web Mercator metres per degree at the equator. The
    // 9,260 m buffer therefore comes back as 0.083184 degrees of x.
    assertEquals(9260 / 111319.49079, r.getJSONArray("results").getJSONObject(0).getJSONObject("value").getJSONArray("features").getJSONObject(0)
        .getJSONObject("geometry").getJSONArray("rings").getJSONArray(0).getJSONArray(0).getDouble(0), 1e-6);
  }
}
