// Stand-in for the caller identity handed to a GIS engine service object (com.esri.arcgis.discovery.SecurityCredential, platform code not in this repository).
package com.esri.arcgis.discovery;



public class SecurityCredential implements java.io.Serializable {
    private String username, roles;
    public void setUsername(String u) { username = u; }
    public String getUsername() { return username; }
    public void setRoles(String r) { roles = r; }
    public String getRoles() { return roles; }
}
