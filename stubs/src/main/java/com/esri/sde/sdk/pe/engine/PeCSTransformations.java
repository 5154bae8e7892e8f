// Stand-in for the projection engine: projects interleaved x,y pairs in place (hands on to proj4j) (com.esri.sde.sdk.pe.engine.PeCSTransformations, platform code not in this repository).
package com.esri.sde.sdk.pe.engine;



import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

public class PeCSTransformations {
    static void transform(PeCoordsys from, PeCoordsys to, int n, double[] coords) throws PeProjectionException {
        try {
            CoordinateTransform t = new CoordinateTransformFactory().createTransform(from.getCRS(), to.getCRS());
            ProjCoordinate a = new ProjCoordinate(), b = new ProjCoordinate();
            for (int i = 0; i < n; i++) {
                a.x = coords[2 * i]; a.y = coords[2 * i + 1];
                t.transform(a, b);
                coords[2 * i] = b.x; coords[2 * i + 1] = b.y;
            }
        } catch (RuntimeException e) { throw new PeProjectionException("Projection failed: " + e.getMessage(), e); }
    }
    /** Degrees of its geographic system to the projection's units. */
    public static int geogToProj(PeProjcs p, int n, double[] coords) throws PeProjectionException { transform(p.getGeogcs(), p, n, coords); return n; }
    public static int projToGeog(PeProjcs p, int n, double[] coords) throws PeProjectionException { transform(p, p.getGeogcs(), n, coords); return n; }
}
