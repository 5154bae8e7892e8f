/*
 * Declares two getters, one returning an AdminFeatureServiceHandler and one returning an
 * AdminFeatureLayerHandler.
 */
package com.esri.arcgis.rest.server.featureserver;

public interface ServiceHandlers {

    public AdminFeatureServiceHandler getAdminFeatureServiceHandler();

    public AdminFeatureLayerHandler getAdminFeatureLayerHandler();
}
