package com.esri.arcgisws.runtime.exception;

/** The service answered with the ETag the client already holds: the response is unchanged. */
public class ArcGISETagException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final String eTag;

	public ArcGISETagException(String eTag) {
		super(eTag);
		this.eTag = eTag;
	}

	public String getETag() {
		return eTag;
	}
}
