package com.esri.arcgis.rest.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The HTML views (001_rest/src/main/webapp/www) as a browser reaches them. */
public class ViewsTest {

  @BeforeAll
  static void up() throws Exception {
    RestAppTest.start();
  }

  @Test
  void missingResourceShowsTheErrorPage() throws Exception {
    HttpResponse<String> res = RestAppTest.get("/services/Samples/Nowhere/MapServer?f=html");
    System.out.println(res.statusCode() + " " + res.body());
    assertTrue(res.body().contains("Error"), res.body());
  }
}
