// Stand-in for the platform role privileges (com.esri.arcgis.discovery.admin.security.Privilege, platform code not in this repository).
package com.esri.arcgis.discovery.admin.security;



public enum Privilege {
    ADMINISTER, PUBLISH, ACCESS;
    public String userFriendString() { return name().charAt(0) + name().substring(1).toLowerCase(); }
}
