// Stand-in for the service-management provider of the knowledge graph engine (that engine is not run here: it holds no services or data sources) (com.esri.arcgis.discovery.admin.services.kgs.KGSServiceProvider, platform code not in this repository).
package com.esri.arcgis.discovery.admin.services.kgs;



public class KGSServiceProvider {
    public KGSServiceManager getKgsServiceManager() { return new KGSServiceManager(); }
    public KGSDatasourceManager getKgsDatasourceManager() { return new KGSDatasourceManager(); }
}
