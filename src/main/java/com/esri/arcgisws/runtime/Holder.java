package com.esri.arcgisws.runtime;

/** Holds an output value of a SOAP call. */
public class Holder<T> {
	public T value;

	public Holder() {
	}

	public Holder(T value) {
		this.value = value;
	}
}
