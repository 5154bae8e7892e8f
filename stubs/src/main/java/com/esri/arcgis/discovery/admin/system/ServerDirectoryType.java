// Stand-in for the platform server directory types (com.esri.arcgis.discovery.admin.system.ServerDirectoryType, platform code not in this repository).
package com.esri.arcgis.discovery.admin.system;



public enum ServerDirectoryType { OUTPUT, CACHE, JOBS, SYSTEM, UPLOADS, KML, INDEX }
