// Stand-in for the platform authentication tiers (com.esri.arcgis.discovery.admin.security.AuthenticationTier, platform code not in this repository).
package com.esri.arcgis.discovery.admin.security;



public enum AuthenticationTier { GIS_SERVER, WEB_ADAPTOR, ARCGIS_PORTAL }
