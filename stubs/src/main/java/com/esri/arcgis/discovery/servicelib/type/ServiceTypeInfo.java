// Stand-in for a service type of the type registry (com.esri.arcgis.discovery.servicelib.type.ServiceTypeInfo, platform code not in this repository).
package com.esri.arcgis.discovery.servicelib.type;



public class ServiceTypeInfo {
    private final String name, clsid;
    public ServiceTypeInfo(String name, String clsid) { this.name = name; this.clsid = clsid; }
    public String getName() { return name; }
    public String getTypeCLSID() { return clsid; }
}
