// Stand-in for the portal platform (com.esri.arcgis.portal), used by the portal beans (026): the SSL settings (keystore file name).
package com.esri.arcgis.portal.admin.core.security;

public class SSLManager {
    public static final String DEFAULT_KS_FILE = "portal.ks";
}
