// Stand-in for the simplify operator: makes polygons and polylines topologically valid (no repeated points, no self-crossing
// or empty rings), handing on to JTS (com.esri.core.geometry.OperatorSimplify, platform code not in this repository).
package com.esri.core.geometry;



public class OperatorSimplify {
    private static final OperatorSimplify LOCAL = new OperatorSimplify();
    public static OperatorSimplify local() { return LOCAL; }
    public Geometry execute(Geometry g, SpatialReference sr, boolean force, Object progress) {
        if (!(g instanceof MultiPath)) return g;
        org.locationtech.jts.geom.Geometry j = JtsBridge.toJts((MultiPath) g);
        return JtsBridge.fromJts(g instanceof Polygon ? org.locationtech.jts.geom.util.GeometryFixer.fix(j) : j.union(), (MultiPath) g);
    }
}
