// Stand-in for the admin client exception (com.esri.arcgis.discovery.admin.client.AdminClientException, platform code not in this repository).
package com.esri.arcgis.discovery.admin.client;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.logging.LogCode;

public class AdminClientException extends AdminException {
    public AdminClientException(String message) { super(message); }
    public AdminClientException(String message, Throwable cause) { super(message, cause); }
    public AdminClientException(LogCode code) { super(code.message()); }
    public AdminClientException(LogCode code, Throwable cause) { super(code.message(), cause); }
}
