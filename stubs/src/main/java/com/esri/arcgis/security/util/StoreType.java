// Stand-in for the GIS server's security library (not served): kind of user/role store.
package com.esri.arcgis.security.util;

public enum StoreType {
    DERBY, EXTERNALDB, LDAP, AD
}
