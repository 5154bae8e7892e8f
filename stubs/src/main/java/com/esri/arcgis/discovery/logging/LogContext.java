// Stand-in for the platform per-thread log context (com.esri.arcgis.discovery.logging.LogContext, platform code not in this repository).
package com.esri.arcgis.discovery.logging;



public class LogContext {
    private static final ThreadLocal<String> USER = new ThreadLocal<>();
    private static final ThreadLocal<String> SERVICE = new ThreadLocal<>();
    public static void setUserName(String u) { USER.set(u); }
    public static String getUserName() { return USER.get(); }
    public static void clearUserName() { USER.remove(); }
    public static void setFQServiceName(String s) { SERVICE.set(s); }
    public static String getFQServiceName() { return SERVICE.get(); }
    public static void clearFQServiceName() { SERVICE.remove(); }
    public static void clearAll() { USER.remove(); SERVICE.remove(); }
}
