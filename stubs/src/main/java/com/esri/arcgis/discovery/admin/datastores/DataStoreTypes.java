// Stand-in for the platform data store types (com.esri.arcgis.discovery.admin.datastores.DataStoreTypes, platform code not in this repository).
package com.esri.arcgis.discovery.admin.datastores;



public enum DataStoreTypes {
    CLOUD_STORE("/cloudStores/"), OBJECT_STORE("/enterpriseDatabases/"), FILE_SHARE("/fileShares/");
    private final String name;
    DataStoreTypes(String name) { this.name = name; }
    public String getName() { return name; }
}
