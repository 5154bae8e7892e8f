/*
 * Stops the sample elevation image service through its admin endpoint, checks that the public
 * status reports it STOPPED, then starts it again and checks that it reports STARTED. The shared
 * app is started once for the class, and the admin token is fetched inside the test.
 */
package com.esri.arcgis.rest.handler.root.admin.imageserver;

import static com.esri.arcgis.rest.framework.RestAppTest.adminToken;
import static com.esri.arcgis.rest.framework.RestAppTest.json;
import static com.esri.arcgis.rest.framework.RestAppTest.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.rest.framework.RestAppTest;

import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** REST admin of an image service through the site's service manager: stop, then the service's status. */
class AdminImageServerHandlerTest {

  /**
   * This is the admin base path that stop and start are appended to, while the status is read from
   * the public services path of the same service.
   */
  static final String ADMIN = "/admin/services/Samples/Elevation/ImageServer";

  @BeforeAll
  static void up() throws Exception {
    RestAppTest.start();
  }

  @Test
  void stoppedServiceShowsStoppedUntilStarted() throws Exception {
    String token = adminToken();
    try {
      JSONObject res = new JSONObject(post(ADMIN + "/stop?f=json&token=" + token, Map.of()).body());
      assertTrue(res.getBoolean("success"), res.toString());
      assertEquals("STOPPED", json("/services/Samples/Elevation/ImageServer/status?f=json").getString("configuredState"));
    } finally {
      assertTrue(new JSONObject(post(ADMIN + "/start?f=json&token=" + token, Map.of()).body()).getBoolean("success"));
    }
    // This check sits after the finally block, so it runs only when the stop assertions above
    // passed.
    assertEquals("STARTED", json("/services/Samples/Elevation/ImageServer/status?f=json").getString("configuredState"));
  }
}
