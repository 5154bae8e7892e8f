// Stand-in for the platform's authentication modes (not in this repo).
package com.esri.arcgis.carbon.admin.security;

public enum AuthenticationMode { ARCGIS_TOKEN, ARCGIS_PORTAL_TOKEN, WEB_ADAPTOR_AUTHORIZATION }
