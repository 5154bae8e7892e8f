// Stand-in for a server directory of the site (site.json "directories") (com.esri.arcgis.discovery.admin.system.ServerDirectory, platform code not in this repository).
package com.esri.arcgis.discovery.admin.system;



public class ServerDirectory {
    private final String name, path; private final ServerDirectoryType type;
    public ServerDirectory(String name, String path, ServerDirectoryType type) { this.name = name; this.path = path; this.type = type; }
    /** Named like the folder of the path. */
    public ServerDirectory(String path, ServerDirectoryType type) { this(new java.io.File(path).getName(), path, type); }
    public ServerDirectoryType getType() { return type; }
    public String getName() { return name; }
    public String getDirectoryPath() { return path; }
    public ServerDirectoryType getDirectoryType() { return type; }
    /** The site directory stand-in keeps every directory on the local disk. */
    public boolean isUseLocalDir() { return true; }
    public String getLocalDirPath() { return path; }
}
