// Stand-in for the platform metric names (com.esri.arcgis.observability.monitoring.prometheus.metrics.Metric, platform code not in this repository).
package com.esri.arcgis.observability.monitoring.prometheus.metrics;



public enum Metric { REQUESTS, REQUESTS_FAILED, REQUESTS_SUCCEEDED, REQUESTS_RESPONSE_TIME_SECONDS }
