// Stand-in for the platform service usage metrics (counters and sums kept in memory) (com.esri.arcgis.observability.monitoring.prometheus.monitors.ServiceUsageMetrics, platform code not in this repository).
package com.esri.arcgis.observability.monitoring.prometheus.monitors;



import com.esri.arcgis.observability.monitoring.prometheus.metrics.Metric;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.DoubleAdder;

public class ServiceUsageMetrics {
    private final Map<String, DoubleAdder> values = new ConcurrentHashMap<>();
    private static String key(Metric m, String[] labels) { return m + java.util.Arrays.toString(labels); }
    public void incrementCounter(Metric m, String[] labels) { values.computeIfAbsent(key(m, labels), k -> new DoubleAdder()).add(1); }
    public void recordObservation(Metric m, String[] labels, double v) { values.computeIfAbsent(key(m, labels), k -> new DoubleAdder()).add(v); }
    public double getValue(Metric m, String[] labels) { DoubleAdder a = values.get(key(m, labels)); return a == null ? 0 : a.sum(); }
}
