// Stand-in for the platform S3-compatible store providers (com.esri.arcgis.discovery.stores.DataStoreProvider, platform code not in this repository).
package com.esri.arcgis.discovery.stores;



public enum DataStoreProvider {
    HUAWEI("huawei"), AMAZON("amazon"), MINIO("minio");
    private final String providerName;
    DataStoreProvider(String n) { providerName = n; }
    public String getProviderName() { return providerName; }
}
