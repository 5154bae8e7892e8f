package com.esri.rest.ags;

/** The value a GIS server call returned, with the client that made it (its entity tag travels on the client). */
public class AGSResult<T> {
	private final T value;
	private final Object stub;

	public AGSResult(T value, Object stub) {
		this.value = value;
		this.stub = stub;
	}

	public T getValue() {
		return value;
	}

	public Object getStub() {
		return stub;
	}
}
