package com.esri.arcgis.manager.applications;

/** The geometry types a symbol draws. */
public enum GeometryType {
    point, polyline, polygon
}
