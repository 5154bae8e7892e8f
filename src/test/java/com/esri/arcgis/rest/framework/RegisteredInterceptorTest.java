/*
 * Checks the interceptor that the sample site registers in its configuration. After a load through
 * the admin API, the interceptor adds an X-Interceptor header to responses under the map service
 * but not to /info. After a clean, the header is gone. The shared embedded server of RestAppTest
 * is started before any test runs.
 */
package com.esri.arcgis.rest.framework;

import static com.esri.arcgis.rest.framework.RestAppTest.adminToken;
import static com.esri.arcgis.rest.framework.RestAppTest.get;
import static com.esri.arcgis.rest.framework.RestAppTest.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The interceptor the sample site registers in site.json (interceptors/header: the example plug-in of stubs/). */
class RegisteredInterceptorTest {

  @BeforeAll
  static void start() throws Exception {
    RestAppTest.start();
  }

  /**
   * Returns null when the response lacks the header, and the assertions read that as "the
   * interceptor did not run".
   */
  static String header(String path) throws Exception {
    return get(path).headers().firstValue("X-Interceptor").orElse(null);
  }

  @Test
  void registeredInterceptorRunsOnItsUrlPatternsUntilCleaned() throws Exception {
    String token = adminToken();
    // The load has to come first; the header is only expected once the registered interceptors are
    // active.
    assertTrue(json("/admin/interceptor/loadRegisteredEnterpriseInterceptors?f=json&token=" + token).getBoolean("success"));
    assertEquals("header", header(RestAppTest.MAP + "/status?f=json"));
    assertEquals(null, header("/info?f=json"));
    assertTrue(json("/admin/interceptor/cleanRegisteredEnterpriseInterceptors?f=json&token=" + token).getBoolean("success"));
    assertEquals(null, header(RestAppTest.MAP + "/status?f=json"));
  }
}
