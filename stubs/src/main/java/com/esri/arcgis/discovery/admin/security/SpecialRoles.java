// Stand-in for the platform special roles (com.esri.arcgis.discovery.admin.security.SpecialRoles, platform code not in this repository).
package com.esri.arcgis.discovery.admin.security;



public enum SpecialRoles { esriEveryone, esriAuthenticated }
