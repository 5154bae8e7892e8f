/*
 * Checks GeometryServer operations on Utilities/Geometry over HTTP: buffer, project, measures, set
 * operations, geo-coordinate strings, reshape and simplify. Expected values come from planar
 * arithmetic on small squares or from ellipsoid figures worked out in the comments. The helpers
 * enc, width and area URL-encode JSON parameters, measure the east-west span of a buffer, and read
 * a polygon's planar area back through areasAndLengths.
 */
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

  /**
   * Encodes in UTF-8 so the JSON geometries and arrays survive the query string.
   */
  static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

  @Test
  void bufferOfAPointIsAPolygonOfTheDistance() throws Exception {
    // geometries=0,0 is a bare x,y point in Web Mercator, and unit 9001 is the EPSG code for
    // metres, so the buffer is 10 m.
    JSONObject g = json(GS + "/buffer?f=json&geometries=0,0&inSR=3857&distances=10&unit=9001").getJSONArray("geometries").getJSONObject(0);
    assertTrue(g.has("rings"));
    // The first vertex of the ring lies at x = 10, the full distance east of the centre at 0,0.
    assertEquals(10, g.getJSONArray("rings").getJSONArray(0).getJSONArray(0).getDouble(0), 1e-6);
    // Leaving out distances gives an error that names the parameter.
    assertTrue(json(GS + "/buffer?f=json&geometries=0,0&inSR=3857").getJSONObject("error").getString("message").contains("distances"));
    // a unit none of the table's is refused
    assertEquals("Unable to complete operation. Invalid unit: 99999", json(GS + "/buffer?f=json&geometries=0,0&inSR=3857&distances=10&unit=99999").getJSONObject("error").getString("message"));
  }

  @Test
  void bufferOnGeographicInputOrGeodesicIsTheDistanceOnTheGround() throws Exception {
    // 5 km around Paris (48.86 N): 10 km east-west is 0.13628 degrees of longitude there (73,376.66 m a degree), or
    // 15,171 m of Web Mercator (6,378,137 m times 0.13628 degrees in radians)
    assertEquals(0.13628, width(json(GS + "/buffer?f=json&geometries=2.35,48.86&inSR=4326&distances=5&unit=9036")), 0.13628 * 0.01);
    // 261600.8 is 2.35 degrees in Web Mercator metres (6,378,137 times 0.041015 radians). With
    // geodesic=true, 5 km on the ground at that latitude is wider in projected metres than 10,000.
    assertEquals(15171, width(json(GS + "/buffer?f=json&geometries=261600.8,6251139.6&inSR=3857&distances=5&unit=9036&geodesic=true")), 15171 * 0.01);
  }

  static double width(JSONObject buffer) {
    // -Double.MAX_VALUE is the most negative double, whereas Double.MIN_VALUE is the smallest
    // positive one. Starting from these two values means the first x replaces both min and max.
    double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
    // Only the first ring of the first geometry is read, which is enough for a buffer around one
    // point.
    for (Object p : buffer.getJSONArray("geometries").getJSONObject(0).getJSONArray("rings").getJSONArray(0)) {
      min = Math.min(min, ((org.json.JSONArray) p).getDouble(0)); max = Math.max(max, ((org.json.JSONArray) p).getDouble(0));
    }
    return max - min;
  }

  @Test
  void projectTurnsDegreesIntoWebMercator() throws Exception {
    JSONObject p = json(GS + "/project?f=json&geometries=" + enc("{\"geometryType\":\"esriGeometryPoint\",\"geometries\":[{\"x\":180,\"y\":0}]}") + "&inSR=4326&outSR=3857")
        .getJSONArray("geometries").getJSONObject(0);
    // 180 degrees at the equator is pi times 6,378,137 m, which gives 20,037,508.34.
    assertEquals(20037508.34, p.getDouble("x"), 0.01);
  }

  @Test
  void setOperationsAndMeasures() throws Exception {
    String sq = "{\"rings\":[[[0,0],[0,2],[2,2],[2,0],[0,0]]]}";
    // In Web Mercator the 2 by 2 square is measured in the plane, so its area is exactly 4.
    assertEquals(4, json(GS + "/areasAndLengths?f=json&sr=3857&polygons=" + enc("[" + sq + "]")).getJSONArray("areas").getDouble(0), 1e-9);
    // The points form a 3-4-5 right triangle, so the planar distance between them is 5.
    assertEquals(5, json(GS + "/distance?f=json&sr=3857&geometry1=" + enc("{\"geometry\":{\"x\":0,\"y\":0}}") + "&geometry2=" + enc("{\"geometry\":{\"x\":3,\"y\":4}}")).getDouble("distance"), 1e-9);
    // The vertical line at x=1 runs from below the square to above it, which splits the square
    // into two pieces.
    assertEquals(2, json(GS + "/cut?f=json&sr=3857&target=" + enc("[" + sq + "]") + "&cutter=" + enc("{\"paths\":[[[1,-1],[1,3]]]}")).getJSONArray("geometries").length());
  }

  @Test
  void geodesicMeasuresAreTakenOnTheEllipsoid() throws Exception {
    String paris = enc("{\"x\":2.35,\"y\":48.86}"), berlin = enc("{\"x\":13.4,\"y\":52.52}");
    // Paris to Berlin along the ellipsoid is 879.3 km, with distanceUnit 9036 giving kilometres.
    assertEquals(879.3, json(GS + "/distance?f=json&sr=4326&geodesic=true&distanceUnit=9036&geometry1=" + paris + "&geometry2=" + berlin).getDouble("distance"), 0.1);
    // The Web Mercator inputs are taken to the ellipsoid before measuring, because geodesic=true,
    // and the first of them is the same Paris point as above.
    assertEquals(343.6, json(GS + "/distance?f=json&sr=3857&geodesic=true&distanceUnit=9036&geometry1=" + enc("{\"x\":261600.8,\"y\":6251139.6}")
        + "&geometry2=" + enc("{\"x\":-14471.5,\"y\":6711542.5}")).getDouble("distance"), 0.1);
    JSONObject al = json(GS + "/areasAndLengths?f=json&sr=4326&calculationType=geodesic&polygons="
        + enc("[{\"rings\":[[[0,0],[0,1],[1,1],[1,0],[0,0]]]},{\"rings\":[[[0,60],[0,61],[1,61],[1,60],[0,60]]]}]"));
    // The one-degree cell at the equator covers about 1.2309e10 square metres.
    assertEquals(1.2309e10, al.getJSONArray("areas").getDouble(0), 1e6);
    // At 60 N the same cell covers about half the area of the equatorial one, because cos 60 is
    // 0.5.
    assertEquals(6.1229e9, al.getJSONArray("areas").getDouble(1), 1e6);
    // The perimeter is two degrees of meridian plus two of the equator, about 110,574 + 110,574 +
    // 111,320 + 111,320, roughly 443,800 m.
    assertEquals(443771, al.getJSONArray("lengths").getDouble(0), 1);
    // preserveShape follows the cell's own lines (parallels) on the ellipsoid; the area unit in its JSON form
    JSONObject shape = json(GS + "/areasAndLengths?f=json&sr=4326&calculationType=preserveShape&areaUnit=" + enc("{\"areaUnit\":\"esriSquareKilometers\"}")
        + "&polygons=" + enc("[{\"rings\":[[[0,60],[0,61],[1,61],[1,60],[0,60]]]}]"));
    // The preserveShape result in square kilometres agrees with the 6,122.9 km2 of the geodesic
    // figure for the same cell.
    assertEquals(6123, shape.getJSONArray("areas").getDouble(0), 1);
  }

  @Test
  void geoCoordinateStringsOfEachTypeBothWays() throws Exception {
    // Paris (2.35 E, 48.86 N): UTM zone 31 (band U) 452324 E 5412096 N, 100 km square DQ; GARS 30' cell 365MP
    // (2.0-2.5 E, 48.5-49 N), quadrant 2 (NE), keypad 5 (centre 2.375, 48.875); GeoRef 15-degree tile NK, 1-degree CD,
    // then 21' and 51.6' (52' rounded, 51' truncated). MGRS northing 12096.49 m is 121 hundreds rounded, 120 truncated.
    String[][] cases = {{"DD", "", "48.860000N 2.350000E"}, {"DDM", "", "48 51.6000N 2 21.0000E"}, {"DMS", "&numOfDigits=1", "48 51 36.0N 2 21 00.0E"},
        {"MGRS", "", "31UDQ5232412096"}, {"MGRS", "&conversionMode=mgrsOldStyle&numOfDigits=3", "31UDE523120"}, {"USNG", "", "31U DQ 52324 12096"},
        {"MGRS", "&numOfDigits=3&rounding=true&addSpaces=true", "31U DQ 523 121"}, {"USNG", "&addSpaces=false", "31UDQ5232412096"},
        {"UTM", "", "31U 452324 5412096"}, {"UTM", "&conversionMode=utmNorthSouth", "31N 452324 5412096"},
        {"UTM", "&addSpaces=false", "31U4523245412096"}, {"GARS", "", "365MP25"}, {"GeoRef", "", "NKCD2151"},
        {"GeoRef", "&rounding=true", "NKCD2152"}};
    // Each row is conversion type, extra parameters and expected string. It is checked both ways:
    // point to string, then string back to the point.
    for (String[] c : cases) {
      assertEquals(c[2], json(GS + "/toGeoCoordinateString?f=json&sr=4326&coordinates=" + enc("[[2.35,48.86]]") + "&conversionType=" + c[0] + c[1]).getJSONArray("strings").getString(0));
      org.json.JSONArray p = json(GS + "/fromGeoCoordinateString?f=json&sr=4326&strings=" + enc("[\"" + c[2] + "\"]") + "&conversionType=" + c[0] + c[1]).getJSONArray("coordinates").getJSONArray(0);
      // Each format is allowed the error of its precision. GARS returns the centre of a 5-minute
      // keypad cell (2.375 against 2.35, within 1/24). Three-digit MGRS is at 100 m (0.002
      // degrees). GeoRef is in whole minutes (1/60). The rest allow 1e-4. The numOfDigits=3 test
      // comes before the GeoRef test, and DMS, with numOfDigits=1, falls through to 1e-4.
      double tolerance = c[0].equals("GARS") ? 1 / 24.0 : c[1].contains("numOfDigits=3") ? 0.002 : c[0].equals("GeoRef") ? 1 / 60.0 : 1e-4;
      assertEquals(2.35, p.getDouble(0), tolerance, c[0]);
      assertEquals(48.86, p.getDouble(1), tolerance, c[0]);
    }
    // An MGRS-style string is not valid GARS, so the reverse conversion gives an error.
    assertTrue(json(GS + "/fromGeoCoordinateString?f=json&sr=4326&strings=" + enc("[\"31UDQ\"]") + "&conversionType=GARS").has("error"));
  }

  @Test
  void reshapeReplacesTheBoundaryBetweenTheReshapersFirstAndLastCrossing() throws Exception {
    // the unit square with a 0.3 by 0.5 bump on its top edge: one ring of area 1.15
    JSONObject bump = json(GS + "/reshape?f=json&sr=3857&target=" + enc("{\"rings\":[[[0,0],[0,1],[1,1],[1,0],[0,0]]]}")
        + "&reshaper=" + enc("{\"paths\":[[[0.5,1],[0.5,1.5],[0.8,1.5],[0.8,1]]]}")).getJSONObject("geometry");
    // The bump merges into the boundary, so the result is still a single ring.
    assertEquals(1, bump.getJSONArray("rings").length());
    // The area is 1 plus 0.3 times 0.5, which gives 1.15.
    assertEquals(1.15, area(bump), 1e-9);
    // a 4 by 4 square cut at x=3, y=3 keeps its larger side (9, not 7), the reshaper drawn either way
    for (String r : new String[] {"[[-1,3],[3,3],[3,-1]]", "[[3,-1],[3,3],[-1,3]]"})
      assertEquals(9, area(json(GS + "/reshape?f=json&sr=3857&target=" + enc("{\"rings\":[[[0,0],[0,4],[4,4],[4,0],[0,0]]]}")
          + "&reshaper=" + enc("{\"paths\":[" + r + "]}")).getJSONObject("geometry")), 1e-9);
    // a polyline takes the reshaper between its crossings at x=1 and x=2
    assertEquals("[[[0,0],[1,0],[1,1],[2,1],[2,0],[3,0]]]", json(GS + "/reshape?f=json&sr=3857&target=" + enc("{\"paths\":[[[0,0],[3,0]]]}")
        + "&reshaper=" + enc("{\"paths\":[[[2,-1],[2,1],[1,1],[1,-1]]]}")).getJSONObject("geometry").getJSONArray("paths").toString());
    // This reshaper starts above the square and only touches the boundary at (0.8,1), so it has no
    // two crossings to join.
    assertEquals("Error executing reshape", json(GS + "/reshape?f=json&sr=3857&target=" + enc("{\"rings\":[[[0,0],[0,1],[1,1],[1,0],[0,0]]]}")
        + "&reshaper=" + enc("{\"paths\":[[[0.5,2],[0.5,1.5],[0.8,1.5],[0.8,1]]]}")).getJSONObject("error").getString("message"));
  }

  static double area(JSONObject polygon) throws Exception {
    // sr=3857 makes the measure planar, so the helper returns plain coordinate area.
    return json(GS + "/areasAndLengths?f=json&sr=3857&polygons=" + enc("[" + polygon + "]")).getJSONArray("areas").getDouble(0);
  }

  @Test
  void simplifyKeepsBothHalvesOfASelfCrossingPolygon() throws Exception {
    // The first ring (0,0),(0,2),(2,0),(2,2) crosses itself at (1,1) like a bow-tie, while the
    // second ring is already a simple triangle.
    JSONObject g = json(GS + "/simplify?f=json&sr=4326&geometries=" + enc("[{\"rings\":[[[0,0],[0,2],[2,0],[2,2],[0,0]]]},{\"rings\":[[[5,5],[5,9],[6,5],[5,5]]]}]"));
    // Both halves of the bow-tie survive as separate rings rather than cancelling out.
    assertEquals(2, g.getJSONArray("geometries").getJSONObject(0).getJSONArray("rings").length());
    // Results come back in input order, so index 1 is the triangle, left as one ring.
    assertEquals(1, g.getJSONArray("geometries").getJSONObject(1).getJSONArray("rings").length());
  }
}
