// Stand-in for the valid-area outline of a projection (com.esri.sde.sdk.pe.engine.PeHorizon, platform code not in this repository).
package com.esri.sde.sdk.pe.engine;



public class PeHorizon {
    private final double[][] coord;
    public PeHorizon(double[][] coord) { this.coord = coord; }
    public double[][] getCoord() { return coord; }
}
