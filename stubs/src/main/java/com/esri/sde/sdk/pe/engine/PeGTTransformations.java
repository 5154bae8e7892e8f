// Stand-in for the projection engine: datum transformations (hands on to proj4j) (com.esri.sde.sdk.pe.engine.PeGTTransformations, platform code not in this repository).
package com.esri.sde.sdk.pe.engine;



public class PeGTTransformations {
    public static int geog1ToGeog2(PeGeogtran gt, int n, double[] coords, Object options) throws PeProjectionException { PeCSTransformations.transform(gt.getGeogcs1(), gt.getGeogcs2(), n, coords); return n; }
    public static int geog2ToGeog1(PeGeogtran gt, int n, double[] coords, Object options) throws PeProjectionException { PeCSTransformations.transform(gt.getGeogcs2(), gt.getGeogcs1(), n, coords); return n; }
}
