// Stand-in for the platform metric API types (com.esri.arcgis.observability.monitoring.prometheus.metrics.MetricAPIType, platform code not in this repository).
package com.esri.arcgis.observability.monitoring.prometheus.metrics;



public enum MetricAPIType { SERVICE, ADMIN;
    public String toString() { return name().toLowerCase(); } }
