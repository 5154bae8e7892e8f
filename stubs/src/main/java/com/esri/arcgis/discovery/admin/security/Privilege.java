// Stand-in for the GIS server site's privileges (com.esri.arcgis.discovery.admin.security), highest first.
package com.esri.arcgis.discovery.admin.security;

public enum Privilege {
    ADMINISTER, PUBLISH, ACCESS
}
