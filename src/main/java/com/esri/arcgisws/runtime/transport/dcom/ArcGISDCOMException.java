/*
 * A checked exception that carries a message and, optionally, a cause.
 */
package com.esri.arcgisws.runtime.transport.dcom;

public class ArcGISDCOMException extends Exception {
	private static final long serialVersionUID = 1L;

	public ArcGISDCOMException(String msg) {
		super(msg);
	}

	public ArcGISDCOMException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
