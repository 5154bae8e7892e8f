package com.esri.arcgis.manager.applications;

/** A GIS service of a web application, with the bands an image service shows as red, green and blue. */
public class GisService {

    public static final int NO_BAND_VALUE = -1;
    public static boolean shortCircuit = false;

    private GisServiceType type = GisServiceType.mapserver;
    private int[] bands = {NO_BAND_VALUE, NO_BAND_VALUE, NO_BAND_VALUE};

    public GisServiceType getType() { return type; }

    public void setType(GisServiceType type) { this.type = type; }

    public int[] getBands() { return bands; }

    /** Picks the first three bands, or the first band three times when the service has fewer. */
    public void setBandCount(int count) {
        bands = count >= 3 ? new int[] {0, 1, 2} : new int[] {0, 0, 0};
    }
}
