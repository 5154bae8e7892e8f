// Stand-in for a folder of the site (a sub-folder of services/) (com.esri.arcgis.discovery.admin.services.Folder, platform code not in this repository).
package com.esri.arcgis.discovery.admin.services;



public class Folder {
    private final String name; private final boolean webEncrypted; private final String description;
    public Folder(String name, boolean webEncrypted, String description) { this.name = name; this.webEncrypted = webEncrypted; this.description = description; }
    public String getName() { return name; }
    public boolean isWebEncrypted() { return webEncrypted; }
    public String getDescription() { return description; }
}
