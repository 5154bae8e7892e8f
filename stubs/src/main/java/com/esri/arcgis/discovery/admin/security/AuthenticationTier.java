// Stand-in for the GIS server site's authentication tiers (com.esri.arcgis.discovery.admin.security).
package com.esri.arcgis.discovery.admin.security;

public enum AuthenticationTier {
    GIS_SERVER, WEB_ADAPTOR, ARCGIS_PORTAL
}
