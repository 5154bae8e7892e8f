package com.esri.rest;

/** Response formats of the REST handler. */
public enum Format {
	html, json;

	public boolean isFormatIn(Format... allowed) {
		for (Format f : allowed)
			if (f == this) return true;
		return false;
	}
}
