// Stand-in for the service cache of the hosted feature service engine (not run here: nothing is cached) (com.esri.arcgis.discovery.admin.services.sds.SDSServiceManager, platform code not in this repository).
package com.esri.arcgis.discovery.admin.services.sds;



public class SDSServiceManager {
    public void clearServiceCache(String tenant, String serviceName) { }
}
