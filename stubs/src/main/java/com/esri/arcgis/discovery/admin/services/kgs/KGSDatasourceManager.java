// Stand-in for the data sources of the knowledge graph engine (not run here: refreshing finds no data source) (com.esri.arcgis.discovery.admin.services.kgs.KGSDatasourceManager, platform code not in this repository).
package com.esri.arcgis.discovery.admin.services.kgs;



public class KGSDatasourceManager {
    public void refreshDatasources(String tenant) { }
    public void refreshDatasource(String tenant, String datasource) {
        throw new IllegalArgumentException("Data source '" + datasource + "' is not registered with the knowledge graph engine.");
    }
}
