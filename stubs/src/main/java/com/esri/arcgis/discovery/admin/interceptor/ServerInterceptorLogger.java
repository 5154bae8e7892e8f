// Stand-in for the logger handed to interceptor plug-ins (com.esri.arcgis.discovery.admin.interceptor.ServerInterceptorLogger, platform code not in this repository).
package com.esri.arcgis.discovery.admin.interceptor;



public class ServerInterceptorLogger {
    private final java.util.logging.Logger jul = java.util.logging.Logger.getLogger("arcgis.interceptors");
    public void info(String m) { jul.info(m); }
    public void warning(String m) { jul.warning(m); }
    public void severe(String m) { jul.severe(m); }
    public void debug(String m) { jul.fine(m); }
}
