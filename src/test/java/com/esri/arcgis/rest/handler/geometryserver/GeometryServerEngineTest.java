package com.esri.arcgis.rest.handler.geometryserver;

import static com.esri.arcgis.rest.framework.RestAppTest.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.rest.framework.RestAppTest;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Geometry service operations through JTS and proj4j (Utilities/Geometry). */
class GeometryServerEngineTest {
  static final String GS = "/services/Utilities/Geometry/GeometryServer";

  @BeforeAll
  static void up() throws Exception { RestAppTest.start(); }

  static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

  @Test
  void bufferOfAPointIsAPolygonOfTheDistance() throws Exception {
    JSONObject g = json(GS + "/buffer?f=json&geometries=0,0&inSR=3857&distances=10&unit=9001").getJSONArray("geometries").getJSONObject(0);
    assertTrue(g.has("rings"));
    assertEquals(10, g.getJSONArray("rings").getJSONArray(0).getJSONArray(0).getDouble(0), 1e-6);
    assertTrue(json(GS + "/buffer?f=json&geometries=0,0&inSR=3857").getJSONObject("error").getString("message").contains("distances"));
  }

  @Test
  void projectTurnsDegreesIntoWebMercator() throws Exception {
    JSONObject p = json(GS + "/project?f=json&geometries=" + enc("{\"geometryType\":\"esriGeometryPoint\",\"geometries\":[{\"x\":180,\"y\":0}]}") + "&inSR=4326&outSR=3857")
        .getJSONArray("geometries").getJSONObject(0);
    assertEquals(20037508.34, p.getDouble("x"), 0.01);
  }

  @Test
  void setOperationsAndMeasures() throws Exception {
    String sq = "{\"rings\":[[[0,0],[0,2],[2,2],[2,0],[0,0]]]}";
    assertEquals(4, json(GS + "/areasAndLengths?f=json&sr=3857&polygons=" + enc("[" + sq + "]")).getJSONArray("areas").getDouble(0), 1e-9);
    assertEquals(5, json(GS + "/distance?f=json&sr=3857&geometry1=" + enc("{\"geometry\":{\"x\":0,\"y\":0}}") + "&geometry2=" + enc("{\"geometry\":{\"x\":3,\"y\":4}}")).getDouble("distance"), 1e-9);
    assertEquals(2, json(GS + "/cut?f=json&sr=3857&target=" + enc("[" + sq + "]") + "&cutter=" + enc("{\"paths\":[[[1,-1],[1,3]]]}")).getJSONArray("geometries").length());
  }

  @Test
  void geodesicMeasuresAreTakenOnTheEllipsoid() throws Exception {
    String paris = enc("{\"x\":2.35,\"y\":48.86}"), berlin = enc("{\"x\":13.4,\"y\":52.52}");
    assertEquals(879.3, json(GS + "/distance?f=json&sr=4326&geodesic=true&distanceUnit=9036&geometry1=" + paris + "&geometry2=" + berlin).getDouble("distance"), 0.1);
    assertEquals(343.6, json(GS + "/distance?f=json&sr=3857&geodesic=true&distanceUnit=9036&geometry1=" + enc("{\"x\":261600.8,\"y\":6251139.6}")
        + "&geometry2=" + enc("{\"x\":-14471.5,\"y\":6711542.5}")).getDouble("distance"), 0.1);
    JSONObject al = json(GS + "/areasAndLengths?f=json&sr=4326&calculationType=geodesic&polygons="
        + enc("[{\"rings\":[[[0,0],[0,1],[1,1],[1,0],[0,0]]]},{\"rings\":[[[0,60],[0,61],[1,61],[1,60],[0,60]]]}]"));
    assertEquals(1.2309e10, al.getJSONArray("areas").getDouble(0), 1e6);
    assertEquals(6.1229e9, al.getJSONArray("areas").getDouble(1), 1e6);
    assertEquals(443771, al.getJSONArray("lengths").getDouble(0), 1);
  }

  @Test
  void simplifyKeepsBothHalvesOfASelfCrossingPolygon() throws Exception {
    JSONObject g = json(GS + "/simplify?f=json&sr=4326&geometries=" + enc("[{\"rings\":[[[0,0],[0,2],[2,0],[2,2],[0,0]]]},{\"rings\":[[[5,5],[5,9],[6,5],[5,5]]]}]"));
    assertEquals(2, g.getJSONArray("geometries").getJSONObject(0).getJSONArray("rings").length());
    assertEquals(1, g.getJSONArray("geometries").getJSONObject(1).getJSONArray("rings").length());
  }
}
