// Stand-in for the simplify operator (plain stand-in: drops repeated points and rings under three points) (com.esri.core.geometry.OperatorSimplify, platform code not in this repository).
package com.esri.core.geometry;



public class OperatorSimplify {
    private static final OperatorSimplify LOCAL = new OperatorSimplify();
    public static OperatorSimplify local() { return LOCAL; }
    public Geometry execute(Geometry g, SpatialReference sr, boolean force, Object progress) {
        if (!(g instanceof MultiPath)) return g;
        MultiPath in = (MultiPath) g; MultiPath out = in instanceof Polygon ? new Polygon() : new Polyline();
        for (int i = 0; i < in.getPathCount(); i++) {
            java.util.List<Point2D> p = in.path(i), k = new java.util.ArrayList<>();
            for (Point2D q : p) if (k.isEmpty() || k.get(k.size() - 1).x != q.x || k.get(k.size() - 1).y != q.y) k.add(q);
            if (k.size() < (out instanceof Polygon ? 3 : 2)) continue;
            out.startPath(k.get(0).x, k.get(0).y); for (int j = 1; j < k.size(); j++) out.lineTo(k.get(j).x, k.get(j).y);
        }
        return out;
    }
}
