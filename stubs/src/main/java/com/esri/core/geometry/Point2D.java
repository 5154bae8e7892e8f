// Stand-in for a 2D point (plain stand-in of the geometry library) (com.esri.core.geometry.Point2D, platform code not in this repository).
package com.esri.core.geometry;



public class Point2D {
    public double x, y;
    public Point2D() { }
    public Point2D(double x, double y) { this.x = x; this.y = y; }
}
