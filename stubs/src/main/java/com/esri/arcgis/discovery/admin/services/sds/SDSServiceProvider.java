// Stand-in for the service-management provider of the hosted feature service engine (that engine is not run here: it holds no services or data sources) (com.esri.arcgis.discovery.admin.services.sds.SDSServiceProvider, platform code not in this repository).
package com.esri.arcgis.discovery.admin.services.sds;



public class SDSServiceProvider {
    public SDSServiceManager getSdsServiceManager() { return new SDSServiceManager(); }
    public SDSDatasourceManager getSdsDatasourceManager() { return new SDSDatasourceManager(); }
}
