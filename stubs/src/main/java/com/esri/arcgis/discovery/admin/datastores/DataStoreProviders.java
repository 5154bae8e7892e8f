// Stand-in for the platform cloud store providers (com.esri.arcgis.discovery.admin.datastores.DataStoreProviders, platform code not in this repository).
package com.esri.arcgis.discovery.admin.datastores;



public class DataStoreProviders {
    public enum DataStoreProvider {
        Amazon("amazon"), Azure("azure"), MinIO("minio"), Alibaba("alibaba"), Google("google"), Ozone("ozone");
        private final String name;
        DataStoreProvider(String name) { this.name = name; }
        public String getName() { return name; }
    }
}
