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

    /** The text that defines it (its well-known text). */
    public String getDefinitionString() { return wkt; }

    /** 1 for a projected coordinate system (PROJCS), 0 for a geographic one. */
    public int getType() { return wkt.trim().toUpperCase().startsWith("PROJCS") ? 1 : 0; }
}
