// Stand-in for the GIS server site's server directory (com.esri.arcgis.discovery.admin.system).
package com.esri.arcgis.discovery.admin.system;

public class ServerDirectory {

    private final String directoryPath;
    private final ServerDirectoryType type;

    public ServerDirectory(String directoryPath, ServerDirectoryType type) {
        this.directoryPath = directoryPath;
        this.type = type;
    }

    public String getDirectoryPath() {
        return directoryPath;
    }

    public ServerDirectoryType getType() {
        return type;
    }
}
