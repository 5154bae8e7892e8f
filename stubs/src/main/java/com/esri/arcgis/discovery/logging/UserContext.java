// Stand-in for the platform per-thread user context (com.esri.arcgis.discovery.logging.UserContext, platform code not in this repository).
package com.esri.arcgis.discovery.logging;



public class UserContext {
    private static final ThreadLocal<String> USER = new ThreadLocal<>();
    public static void setUserName(String u) { USER.set(u); }
    public static String getUserName() { return USER.get(); }
    public static void clearUserName() { USER.remove(); }
}
