/*
 * Declares the operations a JMX client calls on the tile cache bean. Most of them name a service
 * by instance and service name, and tiling schemes come back as Properties loaded from a service,
 * a file or two fixed sources. writeTilingScheme takes such Properties together with the service's
 * publish info.
 */
package com.esri.arcgis.manager.admin.beans;

import java.util.List;
import java.util.Properties;

import com.esri.arcgis.manager.admin.PublishInfo;
import com.esri.arcgis.manager.applications.GisServer;

/**
 * The management interface of {@link TileCache}: the map tile cache scheme of a service.
 */
public interface TileCacheMBean {

    List<Long> suggestScales(String instance, String service, int totalBundleLevels);

    boolean isCached(String instance, String service);

    Properties getCacheProperties(String instance, String service);

    Properties getDefaultCacheProperties(String instance, String service);

    Properties loadTilingSchemeFromService(GisServer host, String instance, String service);

    Properties loadTilingSchameFromAgsOnline();

    Properties loadTilingSchameFromVEGM();

    Properties loadTilingSchemeFromFile(String fname);

    boolean hasValidProjection(String tilingScheme, String instance, String service);

    void writeTilingScheme(Properties props, PublishInfo service);
}
