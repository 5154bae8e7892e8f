// Stand-in for the GIS server site's authentication modes (com.esri.arcgis.discovery.admin.security).
package com.esri.arcgis.discovery.admin.security;

public enum AuthenticationMode {
    ARCGIS_TOKEN, HTTP_BASIC, HTTP_DIGEST, WEB_ADAPTOR_AUTHENTICATION, ARCGIS_PORTAL_TOKEN
}
