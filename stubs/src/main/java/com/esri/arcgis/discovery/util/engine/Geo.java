// Stand-in helper of the GIS engine: geometry JSON of the REST API to and from JTS geometries (JTS does the
// geometry work), projection between EPSG systems through proj4j and measures on the ellipsoid through GeographicLib
// (platform code not in this repository).
package com.esri.arcgis.discovery.util.engine;

import org.json.JSONArray;
import org.json.JSONObject;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

public final class Geo {
    private Geo() {}
    static final GeometryFactory F = new GeometryFactory();

    /** A geometry given as JSON text or object, "x,y" or "xmin,ymin,xmax,ymax". */
    public static Geometry parse(Object v) {
        if (v == null || JSONObject.NULL.equals(v)) return null;
        if (v instanceof JSONObject) return toJts((JSONObject) v);
        String s = String.valueOf(v).trim();
        if (s.isEmpty()) return null;
        if (s.startsWith("{")) return toJts(new JSONObject(s));
        String[] p = s.split(",");
        if (p.length == 2) return F.createPoint(new Coordinate(Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())));
        if (p.length == 4) return F.toGeometry(new Envelope(Double.parseDouble(p[0].trim()), Double.parseDouble(p[2].trim()), Double.parseDouble(p[1].trim()), Double.parseDouble(p[3].trim())));
        throw new IllegalArgumentException("Invalid geometry: " + s);
    }

    static Geometry toJts(JSONObject g) {
        if (g.has("x")) return F.createPoint(new Coordinate(g.getDouble("x"), g.getDouble("y")));
        if (g.has("points")) return F.createMultiPoint(coords(g.getJSONArray("points")));
        if (g.has("xmin")) return F.toGeometry(new Envelope(g.getDouble("xmin"), g.getDouble("xmax"), g.getDouble("ymin"), g.getDouble("ymax")));
        if (g.has("paths")) {
            JSONArray ps = g.getJSONArray("paths");
            LineString[] ls = new LineString[ps.length()];
            for (int i = 0; i < ls.length; i++) ls[i] = F.createLineString(coords(ps.getJSONArray(i)));
            return ls.length == 1 ? ls[0] : F.createMultiLineString(ls);
        }
        if (g.has("rings")) {
            JSONArray rs = g.getJSONArray("rings");
            java.util.List<Polygon> polys = new java.util.ArrayList<>();
            LinearRing shell = null; java.util.List<LinearRing> holes = new java.util.ArrayList<>();
            for (int i = 0; i < rs.length(); i++) {
                Coordinate[] c = coords(rs.getJSONArray(i));
                if (!c[0].equals2D(c[c.length - 1])) { c = java.util.Arrays.copyOf(c, c.length + 1); c[c.length - 1] = c[0]; }
                LinearRing ring = F.createLinearRing(c);
                // clockwise rings are outer rings, counter-clockwise ones holes of the last outer ring
                if (shell == null || !org.locationtech.jts.algorithm.Orientation.isCCW(c)) {
                    if (shell != null) polys.add(F.createPolygon(shell, holes.toArray(new LinearRing[0])));
                    shell = ring; holes.clear();
                } else holes.add(ring);
            }
            if (shell != null) polys.add(F.createPolygon(shell, holes.toArray(new LinearRing[0])));
            return polys.size() == 1 ? polys.get(0) : F.createMultiPolygon(polys.toArray(new Polygon[0]));
        }
        throw new IllegalArgumentException("Invalid geometry: " + g);
    }

    private static Coordinate[] coords(JSONArray a) {
        Coordinate[] c = new Coordinate[a.length()];
        for (int i = 0; i < c.length; i++) c[i] = new Coordinate(a.getJSONArray(i).getDouble(0), a.getJSONArray(i).getDouble(1));
        return c;
    }
    private static JSONArray array(Coordinate[] cs) {
        JSONArray a = new JSONArray();
        for (Coordinate c : cs) a.put(new JSONArray().put(round(c.x)).put(round(c.y)));
        return a;
    }
    static double round(double d) { return Math.round(d * 1e8) / 1e8; }

    static String type(Geometry g) {
        if (g instanceof Point) return "esriGeometryPoint";
        if (g.getDimension() == 0) return "esriGeometryMultipoint";
        return g.getDimension() == 1 ? "esriGeometryPolyline" : "esriGeometryPolygon";
    }

    /** The REST API form of a JTS geometry (outer rings clockwise, holes counter-clockwise). */
    static JSONObject toJson(Geometry g) {
        JSONObject o = new JSONObject();
        if (g instanceof Point) return o.put("x", round(((Point) g).getX())).put("y", round(((Point) g).getY()));
        if (g.getDimension() == 0) return o.put("points", array(g.getCoordinates()));
        JSONArray parts = new JSONArray();
        for (int i = 0; i < g.getNumGeometries(); i++) {
            Geometry p = g.getGeometryN(i);
            if (p instanceof Polygon) {
                Polygon poly = (Polygon) p;
                parts.put(array(orient(poly.getExteriorRing().getCoordinates(), false)));
                for (int h = 0; h < poly.getNumInteriorRing(); h++) parts.put(array(orient(poly.getInteriorRingN(h).getCoordinates(), true)));
            } else if (p instanceof LineString) parts.put(array(p.getCoordinates()));
        }
        return o.put(g.getDimension() == 1 ? "paths" : "rings", parts);
    }
    private static Coordinate[] orient(Coordinate[] c, boolean ccw) {
        if (org.locationtech.jts.algorithm.Orientation.isCCW(c) == ccw) return c;
        Coordinate[] r = c.clone();
        java.util.Collections.reverse(java.util.Arrays.asList(r));
        return r;
    }

    /** The wkid of a spatial reference given as a number, {"wkid":n} or its JSON text; else the default. */
    static int wkid(Object sr, int dflt) {
        if (sr == null || JSONObject.NULL.equals(sr) || String.valueOf(sr).trim().isEmpty()) return dflt;
        if (sr instanceof JSONObject) return ((JSONObject) sr).optInt("latestWkid", ((JSONObject) sr).optInt("wkid", dflt));
        String s = String.valueOf(sr).trim();
        return s.startsWith("{") ? wkid(new JSONObject(s), dflt) : Integer.parseInt(s);
    }

    /** Projects every coordinate from one EPSG system to another through proj4j (102100 = 3857). */
    static Geometry project(Geometry g, int from, int to) {
        if (from == to || g == null) return g;
        CRSFactory f = new CRSFactory();
        CoordinateTransform t = new CoordinateTransformFactory().createTransform(f.createFromName("EPSG:" + epsg(from)), f.createFromName("EPSG:" + epsg(to)));
        Geometry c = g.copy();
        c.apply((org.locationtech.jts.geom.CoordinateFilter) co -> {
            ProjCoordinate out = t.transform(new ProjCoordinate(co.x, co.y), new ProjCoordinate());
            co.x = out.x; co.y = out.y;
        });
        c.geometryChanged();
        return c;
    }
    static int epsg(int wkid) { return wkid == 102100 || wkid == 102113 ? 3857 : wkid; }

    /** Meters per unit of a spatial reference: degrees take the mean length of a degree at the equator. */
    static double metersPerUnit(int wkid) { return geographic(wkid) ? 111319.49079327357 : 1.0; }
    static boolean geographic(int wkid) { return new CRSFactory().createFromName("EPSG:" + epsg(wkid)).getProjection().isGeographic(); }

    /**
     * A geometry in degrees buffered by a distance in metres on the ground: buffered in the azimuthal equidistant
     * projection on the WGS 84 ellipsoid (GeographicLib) around the centre of its extent, where distances from the
     * centre are true, and taken back to degrees.
     */
    static Geometry groundBuffer(Geometry g, double meters) {
        Coordinate c = g.getEnvelopeInternal().centre();
        net.sf.geographiclib.Geodesic w = net.sf.geographiclib.Geodesic.WGS84;
        Geometry p = g.copy();
        p.apply((org.locationtech.jts.geom.CoordinateFilter) co -> {
            net.sf.geographiclib.GeodesicData d = w.Inverse(c.y, c.x, co.y, co.x);
            co.x = d.s12 * Math.sin(Math.toRadians(d.azi1)); co.y = d.s12 * Math.cos(Math.toRadians(d.azi1));
        });
        p.geometryChanged();
        Geometry b = p.buffer(meters);
        b.apply((org.locationtech.jts.geom.CoordinateFilter) co -> {
            net.sf.geographiclib.GeodesicData d = w.Direct(c.y, c.x, Math.toDegrees(Math.atan2(co.x, co.y)), Math.hypot(co.x, co.y));
            co.x = d.lon2; co.y = d.lat2;
        });
        b.geometryChanged();
        return b;
    }

    /** [area in square metres, length in metres] on the WGS 84 ellipsoid (GeographicLib) of a geometry in degrees: polygon rings (holes taken off) or lines. */
    static double[] geodesic(Geometry g) {
        double[] r = new double[2];
        for (int i = 0; i < g.getNumGeometries(); i++) {
            Geometry p = g.getGeometryN(i);
            boolean poly = p instanceof Polygon;
            for (int k = 0; k < (poly ? ((Polygon) p).getNumInteriorRing() + 1 : 1); k++) {
                Coordinate[] cs = !poly ? p.getCoordinates() : k == 0 ? ((Polygon) p).getExteriorRing().getCoordinates() : ((Polygon) p).getInteriorRingN(k - 1).getCoordinates();
                net.sf.geographiclib.PolygonArea pa = new net.sf.geographiclib.PolygonArea(net.sf.geographiclib.Geodesic.WGS84, !poly);
                for (int c = 0; c < cs.length - (poly ? 1 : 0); c++) pa.AddPoint(cs[c].y, cs[c].x);
                net.sf.geographiclib.PolygonResult res = pa.Compute();
                if (poly) r[0] += k == 0 ? Math.abs(res.area) : -Math.abs(res.area);
                r[1] += res.perimeter;
            }
        }
        return r;
    }

    /**
     * Meters per linear unit, given as its code (esriSRUnit_Meter 9001, Foot 9002, SurveyFoot 9003, Kilometer 9036,
     * StatuteMile 9093/9035, NauticalMile 9030, USNauticalMile 109012, Yard 9096, Inch 109008, Decimeter 109005,
     * Centimeter 1033, Millimeter 1025), in a JSON form with the code, or by the name a linear unit parameter uses
     * (esriMeters, esriNauticalMiles...); metres where none is given, refused where it is none of these.
     */
    static double unitMeters(String unit) {
        String u = unit == null ? "" : unit.trim();
        switch (u.matches("(?s).*\\d.*") ? u.replaceAll("\\D", "") : u) {
            case "9002": case "esriFeet": return 0.3048;
            case "9003": return 0.3048006096;
            case "9036": case "esriKilometers": return 1000;
            case "9093": case "9035": case "esriMiles": return 1609.344;
            case "9030": case "esriNauticalMiles": return 1852;
            case "109012": return 1853.248;
            case "9096": case "esriYards": return 0.9144;
            case "109008": case "esriInches": return 0.0254;
            case "109005": case "esriDecimeters": return 0.1;
            case "1033": case "esriCentimeters": return 0.01;
            case "1025": case "esriMillimeters": return 0.001;
            case "": case "9001": case "esriMeters": return 1;
            default: throw new IllegalArgumentException("Invalid unit: " + u);
        }
    }

    /**
     * A geometry in "in" buffered by metres as the geometry service buffers: on the ground (WGS 84) where the buffer
     * reference is geographic or geodesic is asked, else in the buffer reference's plane; answered in "out".
     */
    static Geometry buffer(Geometry g, int in, int bsr, int out, double meters, boolean geodesic) {
        return geographic(bsr) || geodesic ? project(groundBuffer(project(g, in, 4326), meters), 4326, out) : project(project(g, in, bsr).buffer(meters), bsr, out);
    }
    /** GeoJSON geometry of a JTS geometry. */
    static JSONObject geojson(Geometry g) {
        if (g instanceof org.locationtech.jts.geom.Point) return new JSONObject().put("type", "Point").put("coordinates", xy(g.getCoordinate()));
        if (g instanceof org.locationtech.jts.geom.LineString) return new JSONObject().put("type", "LineString").put("coordinates", xy(g.getCoordinates()));
        if (g instanceof org.locationtech.jts.geom.Polygon) {
            org.locationtech.jts.geom.Polygon p = (org.locationtech.jts.geom.Polygon) g;
            JSONArray rings = new JSONArray().put(xy(p.getExteriorRing().getCoordinates()));
            for (int i = 0; i < p.getNumInteriorRing(); i++) rings.put(xy(p.getInteriorRingN(i).getCoordinates()));
            return new JSONObject().put("type", "Polygon").put("coordinates", rings);
        }
        JSONArray parts = new JSONArray();
        for (int i = 0; i < g.getNumGeometries(); i++) parts.put(geojson(g.getGeometryN(i)).get("coordinates"));
        return new JSONObject().put("type", "Multi" + geojson(g.getGeometryN(0)).getString("type")).put("coordinates", parts);
    }
    static JSONArray xy(Coordinate c) { return new JSONArray().put(Geo.round(c.x)).put(Geo.round(c.y)); }
    static JSONArray xy(Coordinate[] cs) { JSONArray a = new JSONArray(); for (Coordinate c : cs) a.put(xy(c)); return a; }

    /** A feature set of the REST API (features with attributes and geometry) as a GeoJSON feature collection. */
    static JSONObject featureCollection(JSONObject fs, String oidField) {
        JSONArray out = new JSONArray(), in = fs.optJSONArray("features");
        for (int i = 0; in != null && i < in.length(); i++) {
            JSONObject f = in.getJSONObject(i), a = f.optJSONObject("attributes");
            JSONObject g = new JSONObject().put("type", "Feature").put("properties", a == null ? JSONObject.NULL : a)
                .put("geometry", f.has("geometry") ? geojson(toJts(f.getJSONObject("geometry"))) : JSONObject.NULL);
            if (a != null && a.has(oidField)) g.put("id", a.get(oidField));
            out.put(g);
        }
        return new JSONObject().put("type", "FeatureCollection").put("features", out);
    }
}
