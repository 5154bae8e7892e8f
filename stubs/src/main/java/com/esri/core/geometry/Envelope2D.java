// Stand-in for a 2D envelope (plain stand-in of the geometry library) (com.esri.core.geometry.Envelope2D, platform code not in this repository).
package com.esri.core.geometry;



public class Envelope2D {
    public double xmin, ymin, xmax, ymax;
    public Envelope2D() { }
    public Envelope2D(double xmin, double ymin, double xmax, double ymax) { this.xmin = Math.min(xmin, xmax); this.ymin = Math.min(ymin, ymax); this.xmax = Math.max(xmin, xmax); this.ymax = Math.max(ymin, ymax); }
    public boolean contains(double x, double y) { return x >= xmin && x <= xmax && y >= ymin && y <= ymax; }
    public void inflate(double dx, double dy) { xmin -= dx; xmax += dx; ymin -= dy; ymax += dy; }
}
