// Stand-in for the GIS engine's geometry service object (platform code not in this repository): its 22 operations
// hand on to JTS for the geometry work, to proj4j for projections between spatial references, to GeographicLib for
// measures on the ellipsoid and to NGA's mgrs for MGRS, USNG and UTM strings.
package com.esri.arcgis.discovery.util.engine;

import com.esri.arcgis.discovery.util.engine.Engine.Req;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.linearref.LengthIndexedLine;

final class GeometryEngine {
    private GeometryEngine() {}

    static Object answer(Req q) {
        if (!q.res.isEmpty()) return null;
        if (q.op.isEmpty()) return new JSONObject().put("contents", q.desc);
        try {
            return op(q);
        } catch (IllegalArgumentException | ClassCastException | org.json.JSONException | org.locationtech.proj4j.Proj4jException | org.locationtech.jts.geom.TopologyException e) {
            return Engine.error(400, "Unable to complete operation. " + e.getMessage());
        }
    }

    private static Object op(Req q) {
        int sr = Geo.wkid(q.jsonParam("sr"), 4326), in = Geo.wkid(q.jsonParam("inSR"), sr), out = Geo.wkid(q.jsonParam("outSR"), in);
        switch (q.op) {
            case "project": {
                // The transformation and transformForward parameters are not read, and proj4j
                // chooses its own path between the two EPSG systems, whereas the geometry service
                // applies the datum transformation it is given. The geometry service also requires
                // inSR, but here a missing inSR falls back to sr, or to 4326.
                if (q.param("outSR").isEmpty()) return Engine.missing("outSR");
                List<Geometry> gs = geometries(q, "geometries");
                List<Geometry> r = new ArrayList<>();
                for (Geometry g : gs) r.add(Geo.project(g, in, out));
                return set(r);
            }
            case "simplify": { List<Geometry> r = new ArrayList<>(); for (Geometry g : geometries(q, "geometries")) r.add(g.getDimension() == 2 ? org.locationtech.jts.geom.util.GeometryFixer.fix(g) : g.union()); return set(r); }
            case "buffer": {
                JSONArray ds = array(q, "distances");
                if (ds.length() == 0) return Engine.missing("distances");
                int bsr = Geo.wkid(q.jsonParam("bufferSR"), in);
                // With no unit given, unitMeters("") makes each distance count as metres, whereas
                // the geometry service takes distances in the units of bufferSR, or of inSR when
                // bufferSR is absent.
                double unit = Geo.unitMeters(q.param("unit"));
                List<Geometry> r = new ArrayList<>();
                List<Geometry> src = geometries(q, "geometries");
                for (int d = 0; d < ds.length(); d++)
                    for (Geometry g : src) r.add(Geo.buffer(g, in, bsr, out, ds.getDouble(d) * unit, Boolean.parseBoolean(q.param("geodesic"))));
                if (Boolean.parseBoolean(q.param("unionResults")) && !r.isEmpty()) r = List.of(Geo.F.buildGeometry(r).union());
                return set(r);
            }
            case "areasAndLengths": {
                // With no lengthUnit or areaUnit, the results come out in metres and square
                // metres, because both unit lookups return 1 for an empty name; the geometry
                // service instead derives those units from sr.
                double lu = Geo.unitMeters(q.param("lengthUnit")), au = areaUnit(q.param("areaUnit"));
                JSONArray areas = new JSONArray(), lengths = new JSONArray();
                for (Geometry g : geometries(q, "polygons")) {
                    double[] al = measure(g, sr, q.param("calculationType"));
                    areas.put(al[0] / au); lengths.put(al[1] / lu);
                }
                return new JSONObject().put("areas", areas).put("lengths", lengths);
            }
            case "lengths": {
                double lu = Geo.unitMeters(q.param("lengthUnit"));
                JSONArray lengths = new JSONArray();
                for (Geometry g : geometries(q, "polylines")) lengths.put(measure(g, sr, q.param("calculationType"))[1] / lu);
                return new JSONObject().put("lengths", lengths);
            }
            case "convexHull": { Geometry h = Geo.F.buildGeometry(geometries(q, "geometries")).convexHull(); return new JSONObject().put("geometryType", Geo.type(h)).put("geometry", Geo.toJson(h)); }
            case "union": { Geometry u = Geo.F.buildGeometry(geometries(q, "geometries")).union(); return new JSONObject().put("geometryType", Geo.type(u)).put("geometry", Geo.toJson(u)); }
            case "densify": {
                double max = number(q, "maxSegmentLength");
                List<Geometry> r = new ArrayList<>();
                // The geodesic and lengthUnit parameters of densify are not read, so
                // maxSegmentLength is always taken in the planar units of the geometries' own
                // coordinates.
                for (Geometry g : geometries(q, "geometries")) r.add(org.locationtech.jts.densify.Densifier.densify(g, max));
                return set(r);
            }
            case "generalize": {
                double dev = number(q, "maxDeviation");
                List<Geometry> r = new ArrayList<>();
                // The deviationUnit parameter is not read, so maxDeviation is taken in the units
                // of the geometries' coordinates, whereas the geometry service converts it from
                // the unit it is given.
                for (Geometry g : geometries(q, "geometries")) r.add(org.locationtech.jts.simplify.DouglasPeuckerSimplifier.simplify(g, dev));
                return set(r);
            }
            case "offset": {
                double d = number(q, "offsetDistance");
                List<Geometry> r = new ArrayList<>();
                for (Geometry g : geometries(q, "geometries")) {
                    // The offsetHow, bevelRatio and simplifyResult parameters are not read, so
                    // every curve is built with the default JTS BufferParameters, which use round
                    // joins; the geometry service honours those parameters.
                    Coordinate[] c = g.getDimension() == 1 ? new org.locationtech.jts.operation.buffer.OffsetCurveBuilder(Geo.F.getPrecisionModel(), new org.locationtech.jts.operation.buffer.BufferParameters()).getOffsetCurve(g.getCoordinates(), d) : null;
                    r.add(g.getDimension() != 1 ? g.buffer(d) : c == null ? g : Geo.F.createLineString(c));
                }
                return set(r);
            }
            case "difference": case "intersect": {
                Geometry other = one(q, "geometry");
                List<Geometry> r = new ArrayList<>();
                for (Geometry g : geometries(q, "geometries")) r.add(q.op.equals("difference") ? g.difference(other) : g.intersection(other));
                return set(r);
            }
            case "distance": {
                Geometry a = one(q, "geometry1"), b = one(q, "geometry2");
                // With no distanceUnit, the divisor is 1 and the result is in metres, whereas the
                // geometry service gives the distance in the units of sr.
                double d = (Boolean.parseBoolean(q.param("geodesic")) ? Geo.geodesic(Geo.project(Geo.F.createLineString(org.locationtech.jts.operation.distance.DistanceOp.nearestPoints(a, b)), sr, 4326))[1]
                    : a.distance(b) * Geo.metersPerUnit(sr)) / Geo.unitMeters(q.param("distanceUnit"));
                return new JSONObject().put("distance", d);
            }
            case "labelPoints": {
                JSONArray pts = new JSONArray();
                for (Geometry g : geometries(q, "polygons")) pts.put(Geo.toJson(g.getInteriorPoint()));
                return new JSONObject().put("labelPoints", pts);
            }
            case "relation": {
                List<Geometry> a = geometries(q, "geometries1"), b = geometries(q, "geometries2");
                String rel = q.param("relation").isEmpty() ? "esriGeometryRelationIntersection" : q.param("relation");
                JSONArray out2 = new JSONArray();
                for (int i = 0; i < a.size(); i++) for (int k = 0; k < b.size(); k++) if (relates(a.get(i), b.get(k), rel, q.param("relationParam")))
                    out2.put(new JSONObject().put("geometry1Index", i).put("geometry2Index", k));
                return new JSONObject().put("relations", out2);
            }
            case "cut": {
                Geometry cutter = one(q, "cutter");
                List<Geometry> targets = geometries(q, "target");
                JSONArray idx = new JSONArray(); List<Geometry> r = new ArrayList<>();
                for (int i = 0; i < targets.size(); i++) {
                    Geometry t = targets.get(i);
                    Geometry pieces = t.getDimension() == 2 ? polygonize(t.getBoundary().union(cutter), t) : t.difference(cutter);
                    for (int k = 0; k < pieces.getNumGeometries(); k++) { idx.put(i); r.add(pieces.getGeometryN(k)); }
                }
                return set(r).put("cutIndexes", idx);
            }
            case "reshape": {
                Geometry target = one(q, "target"), reshaper = one(q, "reshaper");
                return new JSONObject().put("geometry", Geo.toJson(reshape(target, (LineString) reshaper.getGeometryN(0))));
            }
            case "trimExtend": {
                Geometry to = one(q, "trimExtendTo");
                List<Geometry> r = new ArrayList<>();
                // The extendHow flags are not read. A line that meets trimExtendTo keeps only the
                // first piece of its difference with it, and any other line has its last segment
                // prolonged to the nearest hit; the service lets extendHow choose which ends are
                // extended and how.
                for (Geometry g : geometries(q, "polylines")) r.add(g.intersects(to) ? g.difference(to).getGeometryN(0) : extend((LineString) g.getGeometryN(0), to));
                return set(r);
            }
            case "autoComplete": {
                Geometry polys = Geo.F.buildGeometry(geometries(q, "polygons")).union(), lines = Geo.F.buildGeometry(geometries(q, "polylines")).union();
                Geometry filled = polygonize(polys.getBoundary().union(lines), null);
                List<Geometry> r = new ArrayList<>();
                for (int i = 0; i < filled.getNumGeometries(); i++) if (!polys.contains(filled.getGeometryN(i).getInteriorPoint())) r.add(filled.getGeometryN(i));
                return set(r);
            }
            case "toGeoCoordinateString": {
                JSONArray cs = array(q, "coordinates"), strings = new JSONArray();
                if (cs.length() == 0) return Engine.missing("coordinates");
                String type = q.param("conversionType").isEmpty() ? "DMS" : q.param("conversionType");
                int digits = q.param("numOfDigits").isEmpty() ? -1 : Integer.parseInt(q.param("numOfDigits"));
                for (int i = 0; i < cs.length(); i++) {
                    Point p = (Point) Geo.project(Geo.F.createPoint(new Coordinate(cs.getJSONArray(i).getDouble(0), cs.getJSONArray(i).getDouble(1))), sr, 4326);
                    strings.put(geoString(p.getX(), p.getY(), type, q.param("conversionMode"), digits,
                        q.param("addSpaces").isEmpty() ? !type.equalsIgnoreCase("MGRS") : Boolean.parseBoolean(q.param("addSpaces")), Boolean.parseBoolean(q.param("rounding"))));
                }
                return new JSONObject().put("strings", strings);
            }
            case "fromGeoCoordinateString": {
                JSONArray ss = array(q, "strings"), cs = new JSONArray();
                if (ss.length() == 0) return Engine.missing("strings");
                for (int i = 0; i < ss.length(); i++) {
                    double[] ll = parseGeoString(ss.getString(i), q.param("conversionType"), q.param("conversionMode"));
                    Point p = (Point) Geo.project(Geo.F.createPoint(new Coordinate(ll[1], ll[0])), 4326, sr);
                    cs.put(new JSONArray().put(Geo.round(p.getX())).put(Geo.round(p.getY())));
                }
                return new JSONObject().put("coordinates", cs);
            }
            case "findTransformations": {
                if (q.param("inSR").isEmpty()) return Engine.missing("inSR");
                if (q.param("outSR").isEmpty()) return Engine.missing("outSR");
                JSONArray t = new JSONArray();
                // Two different EPSG codes always give exactly one entry, wkid 0, naming the
                // proj4j pair, even where both systems share a datum (4326 to 3857, for example).
                // The geometry service instead lists datum transformations by their well-known
                // ids, and gives none when no datum shift is needed.
                if (Geo.epsg(in) != Geo.epsg(out)) t.put(new JSONObject().put("wkid", 0).put("name", "proj4j EPSG:" + Geo.epsg(in) + " to EPSG:" + Geo.epsg(out)));
                return new JSONObject().put("transformations", t);
            }
            default: return null;
        }
    }

    private static JSONObject set(List<Geometry> gs) {
        JSONArray a = new JSONArray();
        for (Geometry g : gs) a.put(Geo.toJson(g));
        return new JSONObject().put("geometryType", gs.isEmpty() ? "" : Geo.type(gs.get(0))).put("geometries", a);
    }

    private static JSONArray array(Req q, String name) {
        Object v = q.jsonParam(name);
        if (v instanceof JSONArray) return (JSONArray) v;
        JSONArray a = new JSONArray();
        if (v != null && !String.valueOf(v).trim().isEmpty()) for (String s : String.valueOf(v).split(",")) a.put(JSONObject.stringToValue(s.trim()));
        return a;
    }
    private static double number(Req q, String name) {
        if (q.param(name).isEmpty()) throw new IllegalArgumentException("'" + name + "' parameter not specified");
        return Double.parseDouble(q.param(name));
    }

    /** A geometry set {"geometryType","geometries"}, a JSON array of geometries, or "x1,y1,x2,y2..." points. */
    static List<Geometry> geometries(Req q, String name) {
        Object v = q.jsonParam(name);
        if (v instanceof JSONArray && ((JSONArray) v).length() == 1 && ((JSONArray) v).opt(0) instanceof JSONObject && ((JSONArray) v).getJSONObject(0).has("geometries")) v = ((JSONArray) v).getJSONObject(0);
        JSONArray gs;
        if (v instanceof JSONObject) gs = ((JSONObject) v).has("geometries") ? ((JSONObject) v).getJSONArray("geometries") : new JSONArray().put(v);
        else if (v instanceof JSONArray) gs = (JSONArray) v;
        else if (v == null || String.valueOf(v).trim().isEmpty()) throw new IllegalArgumentException("'" + name + "' parameter not specified");
        else gs = new JSONArray("[" + v + "]");
        List<Geometry> out = new ArrayList<>();
        for (int i = 0; i < gs.length(); i++) {
            Object g = gs.get(i);
            if (g instanceof Number) { out.add(Geo.F.createPoint(new Coordinate(((Number) g).doubleValue(), gs.getDouble(++i)))); continue; }
            out.add(Geo.toJts(g instanceof JSONObject ? (JSONObject) g : new JSONObject(String.valueOf(g))));
        }
        return out;
    }
    private static Geometry one(Req q, String name) {
        Object v = q.jsonParam(name);
        if (v == null || String.valueOf(v).trim().isEmpty()) throw new IllegalArgumentException("'" + name + "' parameter not specified");
        if (v instanceof JSONObject && ((JSONObject) v).has("geometry")) v = ((JSONObject) v).get("geometry");
        return Geo.parse(v);
    }

    /** Square metres per area unit, given as its name or code, or as {"areaUnit":name}. */
    private static double areaUnit(String unit) {
        if (unit != null && unit.startsWith("{")) unit = new JSONObject(unit).optString("areaUnit");
        switch (unit == null ? "" : unit.replaceAll("[^\\w]", "")) {
            case "esriSquareKilometers": case "109414": return 1e6;
            case "esriSquareFeet": case "109405": return 0.09290304;
            case "esriSquareMiles": case "109439": return 2589988.110336;
            case "esriHectares": case "109401": return 1e4;
            case "esriAcres": case "109402": return 4046.8564224;
            default: return 1;
        }
    }

    static boolean relates(Geometry a, Geometry b, String rel, String param) {
        switch (rel) {
            case "esriGeometryRelationCross": return a.crosses(b);
            case "esriGeometryRelationDisjoint": return a.disjoint(b);
            case "esriGeometryRelationIn": case "esriGeometryRelationWithin": return a.within(b);
            case "esriGeometryRelationLineTouch": case "esriGeometryRelationPointTouch": case "esriGeometryRelationTouch": return a.touches(b);
            case "esriGeometryRelationOverlap": return a.overlaps(b);
            case "esriGeometryRelationContains": return a.contains(b);
            case "esriGeometryRelationRelation": return a.relate(b, param.replaceAll("^RELATE\\(G1,\\s*G2,\\s*'|'\\)$", ""));
            default: return a.intersects(b);
        }
    }

    private static Geometry polygonize(Geometry lines, Geometry within) {
        org.locationtech.jts.operation.polygonize.Polygonizer p = new org.locationtech.jts.operation.polygonize.Polygonizer();
        p.add(lines);
        List<Geometry> keep = new ArrayList<>();
        for (Object o : p.getPolygons()) if (within == null || within.contains(((Geometry) o).getInteriorPoint())) keep.add((Geometry) o);
        return Geo.F.buildGeometry(keep);
    }

    /**
     * The target with the part of its boundary between the reshaper's first and last crossing replaced by the reshaper
     * between them (a polygon keeps the larger side, a polyline the part between), in the first part of the target the
     * reshaper crosses twice; a reshaper that crosses no part twice fails the operation.
     */
    private static Geometry reshape(Geometry target, LineString reshaper) {
        List<Geometry> parts = new ArrayList<>();
        boolean done = false;
        for (int i = 0; i < target.getNumGeometries(); i++) {
            Geometry part = target.getGeometryN(i), r = done ? null : reshapePart(part, reshaper);
            done |= r != null;
            parts.add(r == null ? part : r);
        }
        if (!done) throw new IllegalStateException("The reshaper does not cross the target twice.");
        return Geo.F.buildGeometry(parts);
    }
    private static Geometry reshapePart(Geometry part, LineString reshaper) {
        LineString line = part instanceof Polygon ? ((Polygon) part).getExteriorRing() : (LineString) part;
        LengthIndexedLine along = new LengthIndexedLine(reshaper), on = new LengthIndexedLine(line);
        double first = Double.MAX_VALUE, last = -Double.MAX_VALUE, end = line.getLength();
        for (Coordinate c : reshaper.intersection(line).getCoordinates()) { first = Math.min(first, along.project(c)); last = Math.max(last, along.project(c)); }
        if (!(last > first)) return null;
        Geometry piece = along.extractLine(first, last);
        double a = on.project(along.extractPoint(first)), b = on.project(along.extractPoint(last));
        if (!(part instanceof Polygon)) return Geo.F.createLineString(join(false, on.extractLine(0, Math.min(a, b)), a < b ? piece : piece.reverse(), on.extractLine(Math.max(a, b), end)));
        // the reshaper with the ring on from its last crossing round to its first, or back from it
        Polygon ahead = Geo.F.createPolygon(join(true, piece, b <= a ? on.extractLine(b, a) : on.extractLine(b, end), b <= a ? Geo.F.createLineString() : on.extractLine(0, a)));
        Polygon back = Geo.F.createPolygon(join(true, piece, a <= b ? on.extractLine(b, a) : on.extractLine(b, 0), a <= b ? Geo.F.createLineString() : on.extractLine(end, a)));
        Polygon shell = ahead.getArea() >= back.getArea() ? ahead : back;
        List<org.locationtech.jts.geom.LinearRing> holes = new ArrayList<>();
        for (int h = 0; h < ((Polygon) part).getNumInteriorRing(); h++) if (shell.contains(((Polygon) part).getInteriorRingN(h))) holes.add(((Polygon) part).getInteriorRingN(h));
        return Geo.F.createPolygon(shell.getExteriorRing(), holes.toArray(new org.locationtech.jts.geom.LinearRing[0]));
    }
    /** The coordinates of lines one after the other, without repeats; a ring closed on its first. */
    private static Coordinate[] join(boolean ring, Geometry... lines) {
        List<Coordinate> cs = new ArrayList<>();
        for (Geometry l : lines) for (Coordinate c : l.getCoordinates()) if (cs.isEmpty() || !c.equals2D(cs.get(cs.size() - 1), 1e-8)) cs.add(c);
        if (ring && cs.get(0).equals2D(cs.get(cs.size() - 1), 1e-8)) cs.remove(cs.size() - 1);
        if (ring) cs.add(cs.get(0));
        return cs.toArray(new Coordinate[0]);
    }

    private static Geometry extend(LineString l, Geometry to) {
        Coordinate a = l.getCoordinateN(l.getNumPoints() - 2), b = l.getCoordinateN(l.getNumPoints() - 1);
        double len = to.getEnvelopeInternal().getDiameter() + b.distance(to.getCoordinate()) + 1, d = a.distance(b);
        if (d == 0) return l;
        LineString ray = Geo.F.createLineString(new Coordinate[] {b, new Coordinate(b.x + (b.x - a.x) / d * len, b.y + (b.y - a.y) / d * len)});
        Geometry hit = ray.intersection(to);
        if (hit.isEmpty()) return l;
        Coordinate end = hit.getCoordinates()[0];
        for (Coordinate c : hit.getCoordinates()) if (c.distance(b) < end.distance(b)) end = c;
        Coordinate[] cs = java.util.Arrays.copyOf(l.getCoordinates(), l.getNumPoints() + 1);
        cs[cs.length - 1] = end;
        return Geo.F.createLineString(cs);
    }

    /**
     * [area in square metres, length in metres] of a geometry in sr: planar in sr; "geodesic" along geodesics of the
     * WGS 84 ellipsoid; "preserveShape" on the ellipsoid along the geometry's own lines in sr (densified first).
     */
    private static double[] measure(Geometry g, int sr, String calculationType) {
        double m = Geo.metersPerUnit(sr), step = g.getEnvelopeInternal().getDiameter() / 1000;
        if (calculationType.equals("preserveShape") && step > 0) g = org.locationtech.jts.densify.Densifier.densify(g, step);
        return calculationType.matches("geodesic|preserveShape") ? Geo.geodesic(Geo.project(g, sr, 4326)) : new double[] {g.getArea() * m * m, g.getLength() * m};
    }

    private static final String LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ"; // A-Z without I and O

    /**
     * A point (degrees) as a string of the conversion type: DD, DDM, DMS ("48 51 36.00N 2 21 00.00E"; numOfDigits
     * decimals of the last part), MGRS and USNG (NGA's mgrs; numOfDigits per easting and northing; old style letters
     * rows from L, "...With180InZone01" puts 180 in zone 1), UTM ("31U 452324 5412096", utmNorthSouth "31N ..."), GARS
     * (5-minute cell), GeoRef (numOfDigits per minute part, 2 for whole minutes). MGRS, USNG and GeoRef round their
     * numbers to the last digit with rounding, else truncate them; MGRS, USNG and UTM put spaces between the parts
     * with addSpaces.
     */
    private static String geoString(double lon, double lat, String type, String mode, int digits, boolean spaces, boolean rounding) {
        switch (type.toUpperCase()) {
            case "DD": return sexagesimal(lat, "N", "S", 1, digits < 0 ? 6 : digits) + " " + sexagesimal(lon, "E", "W", 1, digits < 0 ? 6 : digits);
            case "DDM": return sexagesimal(lat, "N", "S", 2, digits < 0 ? 4 : digits) + " " + sexagesimal(lon, "E", "W", 2, digits < 0 ? 4 : digits);
            case "DMS": return sexagesimal(lat, "N", "S", 3, digits < 0 ? 2 : digits) + " " + sexagesimal(lon, "E", "W", 3, digits < 0 ? 2 : digits);
            case "MGRS": case "USNG": {
                int n = digits < 0 ? 5 : digits;
                if (mode.endsWith("180InZone01") && lon >= 180) lon -= 360;
                if (rounding) { // a point inside the cell of the rounded easting and northing, whose truncated digits they are
                    mil.nga.mgrs.utm.UTM c = mil.nga.mgrs.utm.UTM.from(mil.nga.grid.features.Point.point(lon, lat));
                    double s = Math.pow(10, 5 - n);
                    mil.nga.grid.features.Point r = mil.nga.mgrs.utm.UTM.point(c.getZone(), c.getHemisphere(), Math.round(c.getEasting() / s) * s + s / 4, Math.round(c.getNorthing() / s) * s + s / 4);
                    lon = r.getLongitude(); lat = r.getLatitude();
                }
                String m = mil.nga.mgrs.MGRS.from(lon, lat).coordinate(n);
                if (mode.startsWith("mgrsOld")) m = oldStyle(m);
                java.util.regex.Matcher u = java.util.regex.Pattern.compile("(\\d{1,2}[A-Z])([A-Z]{2})(\\d*)").matcher(m);
                if (!spaces || !u.matches()) return m;
                int h = u.group(3).length() / 2;
                return u.group(1) + " " + u.group(2) + (h == 0 ? "" : " " + u.group(3).substring(0, h) + " " + u.group(3).substring(h));
            }
            case "UTM": {
                mil.nga.mgrs.utm.UTM u = mil.nga.mgrs.utm.UTM.from(mil.nga.grid.features.Point.point(lon, lat));
                char band = mode.equals("utmNorthSouth") ? (lat < 0 ? 'S' : 'N') : mil.nga.mgrs.MGRS.from(lon, lat).getBand();
                return String.format(java.util.Locale.ROOT, spaces ? "%d%c %d %d" : "%d%c%d%d", u.getZone(), band, Math.round(u.getEasting()), Math.round(u.getNorthing()));
            }
            case "GARS": {
                int x = Math.min((int) Math.floor((lon + 180) * 12), 4319), y = Math.min((int) Math.floor((lat + 90) * 12), 2159); // 5-minute cells
                return String.format("%03d%c%c%d%d", x / 6 + 1, LETTERS.charAt(y / 6 / 24), LETTERS.charAt(y / 6 % 24), 1 + x / 3 % 2 + 2 * (1 - y / 3 % 2), 1 + x % 3 + 3 * (2 - y % 3));
            }
            case "GEOREF": {
                int n = digits < 0 ? 2 : digits;
                double half = rounding ? (n == 0 ? 1 : Math.pow(10, 2 - n) / 60) / 2 : 0; // rounded: half a last digit on, then truncated
                double x = Math.min(lon + 180 + half, 359.9999999), y = Math.min(lat + 90 + half, 179.9999999);
                String mx = n == 0 ? "" : String.format("%0" + n + "d", (long) Math.floor((x - Math.floor(x)) * 60 * Math.pow(10, n - 2) + 1e-9));
                String my = n == 0 ? "" : String.format("%0" + n + "d", (long) Math.floor((y - Math.floor(y)) * 60 * Math.pow(10, n - 2) + 1e-9));
                return "" + LETTERS.charAt((int) x / 15) + LETTERS.charAt((int) y / 15) + LETTERS.charAt((int) x % 15) + LETTERS.charAt((int) y % 15) + mx + my;
            }
            default: throw new IllegalArgumentException("conversionType '" + type + "' is not supported.");
        }
    }
    /** The 100 km row letter of the other lettering (AA and AL schemes differ by 10 rows of 20). */
    private static String oldStyle(String mgrs) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("^(\\d{1,2}[A-Z][A-Z])([A-HJ-NP-V])(.*)$").matcher(mgrs);
        String rows = "ABCDEFGHJKLMNPQRSTUV";
        return m.matches() ? m.group(1) + rows.charAt((rows.indexOf(m.group(2)) + 10) % 20) + m.group(3) : mgrs;
    }
    /** "48 51 36.00N" (parts 3), "48 51.6000N" (2) or "48.860000N" (1), the last part with the given decimals. */
    private static String sexagesimal(double v, String pos, String neg, int parts, int decimals) {
        double scale = Math.pow(60, parts - 1), units = Math.round(Math.abs(v) * scale * Math.pow(10, decimals)) / Math.pow(10, decimals);
        long d = (long) Math.floor(units / scale + 1e-12), m = parts < 3 ? 0 : (long) Math.floor((units - d * scale) / 60 + 1e-12);
        double last = units - d * scale - m * 60;
        String f = "%0" + (decimals == 0 ? 2 : decimals + 3) + "." + decimals + "f";
        return String.format(java.util.Locale.ROOT, parts == 1 ? "%." + decimals + "f%s" : parts == 2 ? "%d " + f + "%s" : "%d %02d " + f + "%s",
            parts == 1 ? new Object[] {units, v < 0 ? neg : pos} : parts == 2 ? new Object[] {d, last, v < 0 ? neg : pos} : new Object[] {d, m, last, v < 0 ? neg : pos});
    }

    /** lat, lon of a string of the conversion type (see geoString); GARS gives its cell's centre ("garsLowerLeft": corner), MGRS, USNG and GeoRef their cell's corner; UTM without spaces has an easting of 6 digits. */
    private static double[] parseGeoString(String s, String type, String mode) {
        String t = s.trim().toUpperCase().replaceAll("\\s+", "");
        try {
            switch (type.toUpperCase()) {
                case "MGRS": case "USNG": {
                    mil.nga.grid.features.Point p = mil.nga.mgrs.MGRS.parse(mode.startsWith("mgrsOld") ? oldStyle(t) : t).toPoint();
                    return new double[] {p.getLatitude(), p.getLongitude()};
                }
                case "UTM": {
                    java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d{1,2})([C-X])\\s*(\\d+(?:\\.\\d*)?(?=\\s)|\\d{6})\\s*(\\d+(?:\\.\\d*)?)").matcher(s.trim().toUpperCase());
                    if (!m.matches()) break;
                    char b = m.group(2).charAt(0);
                    boolean north = mode.equals("utmNorthSouth") ? b != 'S' : b >= 'N';
                    mil.nga.grid.features.Point p = mil.nga.mgrs.utm.UTM.point(Integer.parseInt(m.group(1)), north ? mil.nga.grid.Hemisphere.NORTH : mil.nga.grid.Hemisphere.SOUTH, Double.parseDouble(m.group(3)), Double.parseDouble(m.group(4)));
                    return new double[] {p.getLatitude(), p.getLongitude()};
                }
                case "GARS": {
                    java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d{3})([A-HJ-NP-Q])([A-HJ-NP-Z])([1-4]?)([1-9]?)").matcher(t);
                    if (!m.matches()) break;
                    double lon = (Integer.parseInt(m.group(1)) - 1) / 2.0 - 180, lat = (LETTERS.indexOf(m.group(2)) * 24 + LETTERS.indexOf(m.group(3))) / 2.0 - 90, size = 0.5;
                    if (!m.group(4).isEmpty()) { int k = Integer.parseInt(m.group(4)) - 1; lon += k % 2 * 0.25; lat += (1 - k / 2) * 0.25; size = 0.25; }
                    if (!m.group(5).isEmpty()) { int k = Integer.parseInt(m.group(5)) - 1; lon += k % 3 / 12.0; lat += (2 - k / 3) / 12.0; size = 1 / 12.0; }
                    double half = mode.equals("garsLowerLeft") ? 0 : size / 2;
                    return new double[] {lat + half, lon + half};
                }
                case "GEOREF": {
                    java.util.regex.Matcher m = java.util.regex.Pattern.compile("([A-HJ-NP-Z])([A-HJ-M])([A-HJ-NP-Q])([A-HJ-NP-Q])((?:\\d\\d)*)").matcher(t);
                    if (!m.matches()) break;
                    int n = m.group(5).length() / 2;
                    double mx = n == 0 ? 0 : Long.parseLong(m.group(5).substring(0, n)) / Math.pow(10, n - 2) / 60, my = n == 0 ? 0 : Long.parseLong(m.group(5).substring(n)) / Math.pow(10, n - 2) / 60;
                    return new double[] {LETTERS.indexOf(m.group(2)) * 15 + LETTERS.indexOf(m.group(4)) + my - 90, LETTERS.indexOf(m.group(1)) * 15 + LETTERS.indexOf(m.group(3)) + mx - 180};
                }
                default: {
                    // DD, DDM, DMS: "48 51 36.00N 2 21 00.00E", "48 51.6N 2 21E", "48.86N 2.35E"
                    java.util.regex.Matcher m = java.util.regex.Pattern.compile("([\\d.]+)(?:\\s+([\\d.]+))?(?:\\s+([\\d.]+))?\\s*([NSEW])").matcher(s.toUpperCase());
                    double[] ll = new double[2];
                    int n = 0;
                    while (m.find() && n < 2) {
                        double v = Double.parseDouble(m.group(1)) + (m.group(2) == null ? 0 : Double.parseDouble(m.group(2)) / 60) + (m.group(3) == null ? 0 : Double.parseDouble(m.group(3)) / 3600);
                        if (m.group(4).equals("S") || m.group(4).equals("W")) v = -v;
                        ll[m.group(4).matches("[NS]") ? 0 : 1] = v;
                        n++;
                    }
                    if (n == 2) return ll;
                }
            }
        } catch (java.text.ParseException e) { /* refused below */ }
        throw new IllegalArgumentException("Invalid coordinate string: " + s);
    }
}
