// Stand-in for a GIS engine service object (reached by lookup name) (com.esri.arcgis.discovery.ejb.GISService, platform code not in this repository).
package com.esri.arcgis.discovery.ejb;



public interface GISService {
    Object handleRequest(Object request) throws Exception;
}
