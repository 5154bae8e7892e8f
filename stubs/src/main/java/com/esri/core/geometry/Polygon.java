// Stand-in for a polygon (plain stand-in of the geometry library) (com.esri.core.geometry.Polygon, platform code not in this repository).
package com.esri.core.geometry;



public class Polygon extends MultiPath { }
