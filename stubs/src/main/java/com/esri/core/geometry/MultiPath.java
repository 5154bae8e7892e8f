// Stand-in for a multi-part path geometry (plain stand-in of the geometry library) (com.esri.core.geometry.MultiPath, platform code not in this repository).
package com.esri.core.geometry;



import java.util.ArrayList;
import java.util.List;

public abstract class MultiPath extends Geometry {
    protected final List<Point2D> points = new ArrayList<>();
    protected final List<Integer> starts = new ArrayList<>();
    public void startPath(double x, double y) { starts.add(points.size()); points.add(new Point2D(x, y)); }
    public void lineTo(double x, double y) { if (starts.isEmpty()) startPath(x, y); else points.add(new Point2D(x, y)); }
    public int getPathCount() { return starts.size(); }
    public int getPathStart(int i) { return starts.get(i); }
    public int getPathEnd(int i) { return i + 1 < starts.size() ? starts.get(i + 1) : points.size(); }
    public int getPointCount() { return points.size(); }
    public Point2D getXY(int i) { Point2D p = points.get(i); return new Point2D(p.x, p.y); }
    public boolean isEmpty() { return points.isEmpty(); }
    /** The points of path i. */
    public List<Point2D> path(int i) { return new ArrayList<>(points.subList(getPathStart(i), getPathEnd(i))); }
}
