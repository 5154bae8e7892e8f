// Stand-in for the service cache of the knowledge graph engine (not run here: nothing is cached) (com.esri.arcgis.discovery.admin.services.kgs.KGSServiceManager, platform code not in this repository).
package com.esri.arcgis.discovery.admin.services.kgs;



public class KGSServiceManager {
    public void clearServiceCache(String tenant, String folder, String serviceName) { }
}
