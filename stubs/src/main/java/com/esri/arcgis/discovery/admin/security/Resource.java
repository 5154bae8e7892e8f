// Stand-in for a secured resource: a folder or a service of the site (com.esri.arcgis.discovery.admin.security.Resource, platform code not in this repository).
package com.esri.arcgis.discovery.admin.security;



public class Resource {
    private final String folderName, serviceName, serviceType;
    public Resource(String folderName) { this(folderName, null, null); }
    public Resource(String folderName, String serviceName, String serviceType) {
        this.folderName = (folderName == null || folderName.isEmpty()) ? "/" : folderName;
        this.serviceName = serviceName; this.serviceType = serviceType;
    }
    public String getFolderName() { return folderName; }
    public String getServiceName() { return serviceName; }
    public String getServiceType() { return serviceType; }
    /** The key of this resource in security/permissions.json: "/", "folder", "[folder/]name.Type". */
    public String getPath() {
        String f = "/".equals(folderName) ? "" : folderName;
        if (serviceName == null) return f.isEmpty() ? "/" : f;
        String n = serviceName.contains("/") ? serviceName.substring(serviceName.lastIndexOf('/') + 1) : serviceName;
        return (f.isEmpty() ? "" : f + "/") + n + "." + serviceType;
    }
    public String toString() { return getPath(); }
}
