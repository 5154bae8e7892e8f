package com.esri.arcgis.manager.applications;

/** The spatial reference of a web map, kept as its well-known text. */
public class WebSpatialReference {

    private final String wkt;

    private WebSpatialReference(String wkt) {
        this.wkt = wkt;
    }

    public static WebSpatialReference getWebSpatialReference(String wkt) {
        return wkt == null ? null : new WebSpatialReference(wkt);
    }

    public String getWKT() { return wkt; }
}
