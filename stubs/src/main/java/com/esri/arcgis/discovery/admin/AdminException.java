// Stand-in for the platform admin exception (com.esri.arcgis.discovery.admin.AdminException, platform code not in this repository).
package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.logging.LogCode;

public class AdminException extends Exception {
    public AdminException(String message) { super(message); }
    public AdminException(String message, Throwable cause) { super(message, cause); }
    public AdminException(LogCode code) { super(code.message()); }
    public AdminException(LogCode code, Throwable cause) { super(code.message(), cause); }
}
