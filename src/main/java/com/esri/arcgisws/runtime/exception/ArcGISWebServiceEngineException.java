/*
 * An unchecked exception that carries a message and, optionally, a cause.
 */
package com.esri.arcgisws.runtime.exception;

public class ArcGISWebServiceEngineException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ArcGISWebServiceEngineException(String msg) {
		super(msg);
	}

	public ArcGISWebServiceEngineException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
