// Stand-in for a polyline (plain stand-in of the geometry library) (com.esri.core.geometry.Polyline, platform code not in this repository).
package com.esri.core.geometry;



public class Polyline extends MultiPath { }
