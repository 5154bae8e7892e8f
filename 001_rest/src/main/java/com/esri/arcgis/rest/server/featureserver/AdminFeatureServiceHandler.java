package com.esri.arcgis.rest.server.featureserver;

/**
 * Admin operations on a feature service that a service plug-in (not the hosted engine) serves;
 * handed out by the service object through {@link ServiceHandlers}.
 */
public interface AdminFeatureServiceHandler {
}
