// Stand-in for the per-thread admin operation context (com.esri.arcgis.discovery.admin.AdminOperationContextManager, platform code not in this repository).
package com.esri.arcgis.discovery.admin;



public class AdminOperationContextManager {
    private static final ThreadLocal<AdminOperationContext> CTX = new ThreadLocal<>();
    public static void registerContext(AdminOperationContext c) { CTX.set(c); }
    public static AdminOperationContext getContext() { return CTX.get(); }
    public static void unregisterContext() { CTX.remove(); }
}
