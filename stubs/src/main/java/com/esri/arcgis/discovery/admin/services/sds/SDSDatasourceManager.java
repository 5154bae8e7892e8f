// Stand-in for the data sources of the hosted feature service engine (not run here: refreshing finds no data source) (com.esri.arcgis.discovery.admin.services.sds.SDSDatasourceManager, platform code not in this repository).
package com.esri.arcgis.discovery.admin.services.sds;



public class SDSDatasourceManager {
    public void refreshDatasources(String tenant) { }
    public void refreshDatasource(String tenant, String datasource) {
        throw new IllegalArgumentException("Data source '" + datasource + "' is not registered with the hosted feature service engine.");
    }
}
