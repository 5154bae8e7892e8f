// Stand-in for a fully qualified service name (com.esri.arcgis.discovery.admin.services.FQServiceName, platform code not in this repository).
package com.esri.arcgis.discovery.admin.services;



public class FQServiceName {
    private final String folder, name, type;
    public FQServiceName(String folder, String name, String type) { this.folder = folder; this.name = name; this.type = type; }
    public String getFolderName() { return folder; }
    public String getServiceName() { return name; }
    public String getServiceType() { return type; }
    public String toString() { return ((folder == null || folder.equals("/") || folder.isEmpty()) ? "" : folder + "/") + name + "." + type; }
}
