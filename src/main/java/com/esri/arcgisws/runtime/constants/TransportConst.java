package com.esri.arcgisws.runtime.constants;

/** Its class name is the prefix of the transport's system properties. */
public final class TransportConst {

	private TransportConst() {
	}
}
