// Stand-in for the platform authentication modes (com.esri.arcgis.discovery.admin.security.AuthenticationMode, platform code not in this repository).
package com.esri.arcgis.discovery.admin.security;



public enum AuthenticationMode { ARCGIS_TOKEN, ARCGIS_PORTAL_TOKEN, WEB_ADAPTOR_AUTHENTICATION }
