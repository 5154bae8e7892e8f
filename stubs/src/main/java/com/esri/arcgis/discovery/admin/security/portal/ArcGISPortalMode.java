// Stand-in for the platform portal modes (com.esri.arcgis.discovery.admin.security.portal.ArcGISPortalMode, platform code not in this repository).
package com.esri.arcgis.discovery.admin.security.portal;



public enum ArcGISPortalMode { ARCGIS_PORTAL, ARCGIS_PORTAL_LICENSE, ARCGIS_ONLINE }
