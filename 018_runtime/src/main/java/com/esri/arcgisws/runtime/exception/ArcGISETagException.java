package com.esri.arcgisws.runtime.exception;

/** The service answered "not modified": the resource still has the entity tag the caller sent. */
public class ArcGISETagException extends RuntimeException {
	private final String eTag;

	public ArcGISETagException(String eTag) {
		super(eTag);
		this.eTag = eTag;
	}

	public String getETag() {
		return eTag;
	}
}
