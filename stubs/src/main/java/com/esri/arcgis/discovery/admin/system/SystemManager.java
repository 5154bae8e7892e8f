// Stand-in for the site system manager (com.esri.arcgis.discovery.admin.system.SystemManager, platform code not in this repository).
package com.esri.arcgis.discovery.admin.system;



import com.esri.arcgis.discovery.admin.store.ConfigStore;

public class SystemManager {
    private final ConfigStore store;
    public SystemManager(ConfigStore store) { this.store = store; }
    public SystemProperties getProperties() { return store.getSystemProperties(); }
}
