// Stand-in for the platform logger (writes through java.util.logging) (com.esri.arcgis.discovery.logging.Logger, platform code not in this repository).
package com.esri.arcgis.discovery.logging;



import com.esri.arcgis.discovery.statistics.StatLogCode;

public class Logger {
    private final java.util.logging.Logger jul;
    private final String source;
    Logger(String source) { this.source = source; this.jul = java.util.logging.Logger.getLogger("arcgis." + source); }
    public String getSource() { return source; }
    public void log(Level level, LogCode code, Object... params) {
        if (!jul.isLoggable(level.toJul())) return;
        Throwable t = null;
        if (params != null && params.length > 0 && params[params.length - 1] instanceof Throwable) t = (Throwable) params[params.length - 1];
        String msg;
        try { msg = code.message(); } catch (RuntimeException e) { msg = String.valueOf(code); }
        jul.log(level.toJul(), "[" + level + "] " + code.value() + " " + msg
            + (params != null && params.length > 0 && t == null ? " " + java.util.Arrays.deepToString(params) : ""), t);
    }
    public void log(Level level, String message) { jul.log(level.toJul(), message); }
    public void stat(StatLogCode code, Object... values) {
        jul.log(java.util.logging.Level.FINE, "stat " + code + " " + java.util.Arrays.toString(values));
    }
    public void debug(String message) { jul.log(java.util.logging.Level.FINEST, message); }
}
