// Stand-in helper of the geometry library: converts its paths to and from JTS geometries, which do the work (part of the com.esri.core.geometry stand-in, platform code not in this repository).
package com.esri.core.geometry;



import java.util.ArrayList;
import java.util.List;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;

class JtsBridge {
    static final GeometryFactory F = new GeometryFactory();

    /** A polygon's paths as rings (each ring checked alone, so a hole becomes an area of its own) or a polyline's as lines. */
    static org.locationtech.jts.geom.Geometry toJts(MultiPath g) {
        List<org.locationtech.jts.geom.Geometry> parts = new ArrayList<>();
        for (int i = 0; i < g.getPathCount(); i++) {
            List<Coordinate> c = new ArrayList<>();
            for (Point2D p : g.path(i)) c.add(new Coordinate(p.x, p.y));
            if (g instanceof Polygon) {
                if (c.size() < 3) continue;
                if (!c.get(0).equals2D(c.get(c.size() - 1))) c.add(new Coordinate(c.get(0)));
                if (c.size() < 4) continue;
                parts.add(F.createPolygon(c.toArray(new Coordinate[0])));
            } else if (c.size() >= 2) parts.add(F.createLineString(c.toArray(new Coordinate[0])));
        }
        if (g instanceof Polygon) {
            org.locationtech.jts.geom.Geometry out = F.createPolygon();
            // rings of one polygon: the outer ring less the rings inside it (even-odd), as the paths are given
            for (org.locationtech.jts.geom.Geometry p : parts) out = out.symDifference(org.locationtech.jts.geom.util.GeometryFixer.fix(p));
            return out;
        }
        return F.createMultiLineString(parts.toArray(new LineString[0]));
    }

    /** JTS areas or lines back as a Polygon or Polyline of paths; outer rings turn the way the first ring of like turns. */
    static MultiPath fromJts(org.locationtech.jts.geom.Geometry g, MultiPath like) {
        boolean polygon = like instanceof Polygon;
        MultiPath out = polygon ? new Polygon() : new Polyline();
        double area = 0;
        List<Point2D> first = polygon && like.getPathCount() > 0 ? like.path(0) : new ArrayList<>();
        for (int k = 0; k < first.size(); k++) {
            Point2D a = first.get(k), b = first.get((k + 1) % first.size());
            area += a.x * b.y - b.x * a.y;
        }
        boolean ccw = area > 0;
        for (int i = 0; i < g.getNumGeometries(); i++) {
            org.locationtech.jts.geom.Geometry part = g.getGeometryN(i);
            if (part instanceof org.locationtech.jts.geom.Polygon && polygon) {
                org.locationtech.jts.geom.Polygon p = (org.locationtech.jts.geom.Polygon) part;
                add(out, turn(p.getExteriorRing().getCoordinates(), ccw));
                for (int h = 0; h < p.getNumInteriorRing(); h++) add(out, turn(p.getInteriorRingN(h).getCoordinates(), !ccw));
            } else if (part instanceof LineString && !polygon) add(out, part.getCoordinates());
        }
        return out;
    }

    private static Coordinate[] turn(Coordinate[] ring, boolean ccw) {
        if (org.locationtech.jts.algorithm.Orientation.isCCW(ring) != ccw) java.util.Collections.reverse(java.util.Arrays.asList(ring));
        return ring;
    }

    private static void add(MultiPath out, Coordinate[] c) {
        if (c.length == 0) return;
        out.startPath(c[0].x, c[0].y);
        for (int k = 1; k < c.length; k++) out.lineTo(c[k].x, c[k].y);
    }
}
