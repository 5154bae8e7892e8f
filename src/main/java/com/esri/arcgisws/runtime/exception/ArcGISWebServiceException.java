/*
 * An unchecked exception; VersionHandler throws it with the version found in a mismatched reply.
 */
package com.esri.arcgisws.runtime.exception;

public class ArcGISWebServiceException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ArcGISWebServiceException(String msg) {
		super(msg);
	}

	public ArcGISWebServiceException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
