// Stand-in for the GIS engine's COM server API (interface id): a host the IDE plug-in (part 004) connects to.
// It answers from the sample site in gishost.SampleSite.
package com.esri.arcgis.system;

public class UID implements IUID {
	private Object value;

	public UID() {
	}

	/** The server manager (part 019) wraps an id object made in a server context. */
	public UID(Object o) {
	}

	public static String getClsid() {
		return "{78FF7FA1-FB2F-11D1-94A2-080009EEBECB}";
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}
}
