// Stand-in for the platform logger factory (com.esri.arcgis.discovery.logging.LoggerFactory, platform code not in this repository).
package com.esri.arcgis.discovery.logging;



public class LoggerFactory {
    private static final java.util.Map<String, Logger> LOGGERS = new java.util.concurrent.ConcurrentHashMap<>();
    public static Logger getLogger(String source, String logDir, String etcDir, String statsDir) { return LOGGERS.computeIfAbsent(source, Logger::new); }
    public static Logger getRestLogger(String logDir, String etcDir, String statsDir) { return getLogger("Rest", logDir, etcDir, statsDir); }
    public static Logger getAdminLogger(String logDir, String etcDir, String statsDir) { return getLogger("Admin", logDir, etcDir, statsDir); }
}
