// Stand-in for the platform metrics manager (com.esri.arcgis.observability.monitoring.prometheus.monitors.MetricsManager, platform code not in this repository).
package com.esri.arcgis.observability.monitoring.prometheus.monitors;



public class MetricsManager {
    private static final java.util.Map<String, MetricsManager> ALL = new java.util.concurrent.ConcurrentHashMap<>();
    private final ServiceUsageMetrics usage;
    private MetricsManager(boolean enabled) { usage = new ServiceUsageMetrics(); }
    public static MetricsManager getInstance(String component, String serverId, boolean enabled, Object registry) {
        return ALL.computeIfAbsent(component + "/" + serverId + "/" + enabled, k -> new MetricsManager(enabled));
    }
    /** Counts are kept whether or not the site exports them. */
    public ServiceUsageMetrics getServiceUsageMetrics() { return usage; }
}
