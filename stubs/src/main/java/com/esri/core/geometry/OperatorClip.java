// Stand-in for the clip operator: cuts polygons and polylines to an envelope, handing on to JTS (com.esri.core.geometry.OperatorClip, platform code not in this repository).
package com.esri.core.geometry;



public class OperatorClip {
    private static final OperatorClip LOCAL = new OperatorClip();
    public static OperatorClip local() { return LOCAL; }

    public Geometry execute(Geometry g, Envelope2D env, SpatialReference sr, Object progress) {
        if (!(g instanceof MultiPath)) return g;
        org.locationtech.jts.geom.Geometry box = JtsBridge.F.toGeometry(new org.locationtech.jts.geom.Envelope(env.xmin, env.xmax, env.ymin, env.ymax));
        return JtsBridge.fromJts(JtsBridge.toJts((MultiPath) g).intersection(box), (MultiPath) g);
    }
}
