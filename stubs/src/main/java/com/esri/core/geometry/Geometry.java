// Stand-in for the geometry library base (plain stand-in) (com.esri.core.geometry.Geometry, platform code not in this repository).
package com.esri.core.geometry;



public abstract class Geometry {
    public abstract boolean isEmpty();
}
