// Stand-in for the platform security exception (com.esri.arcgis.discovery.admin.security.AGSSecurityException, platform code not in this repository).
package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.logging.LogCode;

public class AGSSecurityException extends Exception {
    public AGSSecurityException(String message) { super(message); }
    public AGSSecurityException(String message, Throwable cause) { super(message, cause); }
    public AGSSecurityException(LogCode code) { super(code.message()); }
    public AGSSecurityException(LogCode code, Throwable cause) { super(code.message(), cause); }
}
