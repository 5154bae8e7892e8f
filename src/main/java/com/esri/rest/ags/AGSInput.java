package com.esri.rest.ags;

/** What a request asks of a GIS server call: whether to compute an entity tag, and the tag the client holds. */
public class AGSInput {
	private final boolean computeEtag;
	private final String etag;

	public AGSInput(boolean computeEtag, String etag) {
		this.computeEtag = computeEtag;
		this.etag = etag;
	}

	public boolean isComputeEtag() {
		return computeEtag;
	}

	public String getEtag() {
		return etag;
	}
}
