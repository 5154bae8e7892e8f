// Stand-in for the geometry library spatial reference (plain stand-in) (com.esri.core.geometry.SpatialReference, platform code not in this repository).
package com.esri.core.geometry;



public class SpatialReference {
    private final int wkid;
    private SpatialReference(int wkid) { this.wkid = wkid; }
    public static SpatialReference create(int wkid) { return new SpatialReference(wkid); }
    public int getID() { return wkid; }
}
