// Stand-in for the projection engine factory (EPSG codes through proj4j) (com.esri.sde.sdk.pe.factory.PeFactory, platform code not in this repository).
package com.esri.sde.sdk.pe.factory;



import com.esri.sde.sdk.pe.engine.*;

public class PeFactory {
    public static PeCoordsys coordsys(int wkid) throws PeProjectionException { return PeCoordsys.fromString(Integer.toString(wkid)); }
    /** Transformations are listed by code in PeFactoryCodelist; this stand-in lists none. */
    public static PeGeogtran geogtran(int code) throws PeProjectionException { throw new PeProjectionException("Unknown geographic transformation " + code); }
}
