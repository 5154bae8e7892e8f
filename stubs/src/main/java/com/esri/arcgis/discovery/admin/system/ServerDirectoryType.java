// Stand-in for the GIS server site's server directory types (com.esri.arcgis.discovery.admin.system).
package com.esri.arcgis.discovery.admin.system;

public enum ServerDirectoryType {
    CACHE, JOBS, OUTPUT, SYSTEM, KML, INDEX, UPLOADS
}
