// Stand-in for the platform log levels (com.esri.arcgis.discovery.logging.Level, platform code not in this repository).
package com.esri.arcgis.discovery.logging;



public enum Level {
    SEVERE(java.util.logging.Level.SEVERE), WARNING(java.util.logging.Level.WARNING), INFO(java.util.logging.Level.INFO),
    AUDIT(java.util.logging.Level.INFO), METER(java.util.logging.Level.INFO), FINE(java.util.logging.Level.FINE),
    VERBOSE(java.util.logging.Level.FINER), DEBUG(java.util.logging.Level.FINEST);
    private final java.util.logging.Level jul;
    Level(java.util.logging.Level jul) { this.jul = jul; }
    public java.util.logging.Level toJul() { return jul; }
}
