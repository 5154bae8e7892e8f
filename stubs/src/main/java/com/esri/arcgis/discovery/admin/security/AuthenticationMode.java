// Stand-in for the platform authentication modes (com.esri.arcgis.discovery.admin.security.AuthenticationMode, platform code not in this repository).
package com.esri.arcgis.discovery.admin.security;



public enum AuthenticationMode { ARCGIS_TOKEN, HTTP_BASIC, HTTP_DIGEST, WEB_ADAPTOR_AUTHENTICATION, ARCGIS_PORTAL_TOKEN }
