// Stand-in for a geographic coordinate system of the projection engine (com.esri.sde.sdk.pe.engine.PeGeogcs, platform code not in this repository).
package com.esri.sde.sdk.pe.engine;



import org.locationtech.proj4j.CoordinateReferenceSystem;

public class PeGeogcs extends PeCoordsys {
    PeGeogcs(CoordinateReferenceSystem crs, int code) { super(crs, code); }
}
