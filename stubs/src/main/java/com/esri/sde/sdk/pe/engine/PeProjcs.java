// Stand-in for a projected coordinate system of the projection engine (com.esri.sde.sdk.pe.engine.PeProjcs, platform code not in this repository).
package com.esri.sde.sdk.pe.engine;



import org.locationtech.proj4j.CoordinateReferenceSystem;

public class PeProjcs extends PeCoordsys {
    PeProjcs(CoordinateReferenceSystem crs, int code) { super(crs, code); }
    /** The geographic system under this projection. */
    public PeGeogcs getGeogcs() { return new PeGeogcs(crs.createGeographic(), 0); }
    /** The horizon: the projection's lon/lat limits (whole world when it has none), as one ring of x,y pairs. */
    public PeHorizon[] horizonGcsGenerate() {
        org.locationtech.proj4j.proj.Projection p = crs.getProjection();
        double w = Math.toDegrees(p.getMinLongitude()), e = Math.toDegrees(p.getMaxLongitude());
        double s = Math.toDegrees(p.getMinLatitude()), n = Math.toDegrees(p.getMaxLatitude());
        if (code == 3857 || code == 102100 || code == 102113) { s = -85.0511287798; n = 85.0511287798; }
        return new PeHorizon[] { new PeHorizon(new double[][] { { w, s, e, s, e, n, w, n } }) };
    }
}
