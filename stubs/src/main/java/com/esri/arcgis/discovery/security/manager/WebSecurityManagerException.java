// Stand-in for the web security manager exception (carries the HTTP status) (com.esri.arcgis.discovery.security.manager.WebSecurityManagerException, platform code not in this repository).
package com.esri.arcgis.discovery.security.manager;



public class WebSecurityManagerException extends Exception {
    private final int errorCode;
    public WebSecurityManagerException(int errorCode, String message) { super(message); this.errorCode = errorCode; }
    public int getErrorCode() { return errorCode; }
}
