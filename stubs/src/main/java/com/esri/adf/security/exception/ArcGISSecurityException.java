// Stand-in for the web ADF security library's store error (not served): thrown by the user/role stores.
package com.esri.adf.security.exception;

public class ArcGISSecurityException extends Exception {
    public ArcGISSecurityException(String message) {
        super(message);
    }

    public ArcGISSecurityException(String message, Throwable cause) {
        super(message, cause);
    }
}
