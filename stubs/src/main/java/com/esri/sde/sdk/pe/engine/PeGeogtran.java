// Stand-in for a geographic (datum) transformation (com.esri.sde.sdk.pe.engine.PeGeogtran, platform code not in this repository).
package com.esri.sde.sdk.pe.engine;



public class PeGeogtran {
    private final PeGeogcs g1, g2;
    public PeGeogtran(PeGeogcs g1, PeGeogcs g2) { this.g1 = g1; this.g2 = g2; }
    public PeGeogcs getGeogcs1() { return g1; }
    public PeGeogcs getGeogcs2() { return g2; }
}
