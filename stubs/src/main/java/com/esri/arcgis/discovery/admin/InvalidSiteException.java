// Stand-in for the platform invalid-site exception (com.esri.arcgis.discovery.admin.InvalidSiteException, platform code not in this repository).
package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.logging.LogCode;

public class InvalidSiteException extends AdminException {
    public InvalidSiteException(String message) { super(message); }
    public InvalidSiteException(String message, Throwable cause) { super(message, cause); }
    public InvalidSiteException(LogCode code) { super(code.message()); }
    public InvalidSiteException(LogCode code, Throwable cause) { super(code.message(), cause); }
}
