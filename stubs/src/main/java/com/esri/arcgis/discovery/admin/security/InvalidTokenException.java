// Stand-in for the platform invalid-token exception (com.esri.arcgis.discovery.admin.security.InvalidTokenException, platform code not in this repository).
package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.logging.LogCode;

public class InvalidTokenException extends Exception {
    public InvalidTokenException(String message) { super(message); }
    public InvalidTokenException(String message, Throwable cause) { super(message, cause); }
    public InvalidTokenException(LogCode code) { super(code.message()); }
    public InvalidTokenException(LogCode code, Throwable cause) { super(code.message(), cause); }
}
