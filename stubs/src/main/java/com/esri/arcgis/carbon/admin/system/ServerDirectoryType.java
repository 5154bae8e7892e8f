// Stand-in for the platform's server directory kinds (not in this repo).
package com.esri.arcgis.carbon.admin.system;

public enum ServerDirectoryType { WORKSPACE, JOBS, DATA, SYSTEM, OUTPUT, CACHE, UPLOADS }
