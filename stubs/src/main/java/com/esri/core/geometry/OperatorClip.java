// Stand-in for the clip operator (plain stand-in of the geometry library: rings by Sutherland-Hodgman, lines segment by segment) (com.esri.core.geometry.OperatorClip, platform code not in this repository).
package com.esri.core.geometry;



import java.util.ArrayList;
import java.util.List;

public class OperatorClip {
    private static final OperatorClip LOCAL = new OperatorClip();
    public static OperatorClip local() { return LOCAL; }

    public Geometry execute(Geometry g, Envelope2D env, SpatialReference sr, Object progress) {
        if (g instanceof Polygon) {
            Polygon in = (Polygon) g, out = new Polygon();
            for (int i = 0; i < in.getPathCount(); i++) {
                List<Point2D> ring = in.path(i);
                for (int edge = 0; edge < 4 && !ring.isEmpty(); edge++) ring = clipEdge(ring, env, edge);
                if (ring.size() >= 3) { out.startPath(ring.get(0).x, ring.get(0).y); for (int k = 1; k < ring.size(); k++) out.lineTo(ring.get(k).x, ring.get(k).y); }
            }
            return out;
        }
        if (g instanceof Polyline) {
            Polyline in = (Polyline) g, out = new Polyline();
            for (int i = 0; i < in.getPathCount(); i++) {
                List<Point2D> p = in.path(i); boolean open = false;
                for (int k = 0; k + 1 < p.size(); k++) {
                    double[] s = clipSegment(p.get(k), p.get(k + 1), env);
                    if (s == null) { open = false; continue; }
                    if (!open) out.startPath(s[0], s[1]);
                    out.lineTo(s[2], s[3]);
                    open = s[2] == p.get(k + 1).x && s[3] == p.get(k + 1).y;
                }
            }
            return out;
        }
        return g;
    }
    private static boolean inside(Point2D p, Envelope2D e, int edge) {
        switch (edge) { case 0: return p.x >= e.xmin; case 1: return p.x <= e.xmax; case 2: return p.y >= e.ymin; default: return p.y <= e.ymax; }
    }
    private static Point2D cross(Point2D a, Point2D b, Envelope2D e, int edge) {
        double t;
        switch (edge) {
            case 0: t = (e.xmin - a.x) / (b.x - a.x); break;
            case 1: t = (e.xmax - a.x) / (b.x - a.x); break;
            case 2: t = (e.ymin - a.y) / (b.y - a.y); break;
            default: t = (e.ymax - a.y) / (b.y - a.y);
        }
        return new Point2D(a.x + t * (b.x - a.x), a.y + t * (b.y - a.y));
    }
    private static List<Point2D> clipEdge(List<Point2D> ring, Envelope2D e, int edge) {
        List<Point2D> out = new ArrayList<>();
        for (int i = 0; i < ring.size(); i++) {
            Point2D cur = ring.get(i), prev = ring.get((i + ring.size() - 1) % ring.size());
            boolean ci = inside(cur, e, edge), pi = inside(prev, e, edge);
            if (ci) { if (!pi) out.add(cross(prev, cur, e, edge)); out.add(cur); }
            else if (pi) out.add(cross(prev, cur, e, edge));
        }
        return out;
    }
    /** Liang-Barsky; null when the segment lies outside. */
    private static double[] clipSegment(Point2D a, Point2D b, Envelope2D e) {
        double t0 = 0, t1 = 1, dx = b.x - a.x, dy = b.y - a.y;
        double[] p = { -dx, dx, -dy, dy }, q = { a.x - e.xmin, e.xmax - a.x, a.y - e.ymin, e.ymax - a.y };
        for (int i = 0; i < 4; i++) {
            if (p[i] == 0) { if (q[i] < 0) return null; continue; }
            double r = q[i] / p[i];
            if (p[i] < 0) { if (r > t1) return null; if (r > t0) t0 = r; } else { if (r < t0) return null; if (r < t1) t1 = r; }
        }
        return new double[] { a.x + t0 * dx, a.y + t0 * dy, a.x + t1 * dx, a.y + t1 * dy };
    }
}
