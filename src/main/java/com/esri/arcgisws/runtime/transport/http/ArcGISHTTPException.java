/*
 * Checked exception for HTTP transport failures, carrying a message and, optionally, the exception
 * that caused it.
 */
package com.esri.arcgisws.runtime.transport.http;

public class ArcGISHTTPException extends Exception {
	private static final long serialVersionUID = -2478537855698485614L;

	public ArcGISHTTPException(String msg, Exception e) {
		super(msg, e);
	}
	
	public ArcGISHTTPException(String msg) {
        super(msg);
    }

}
