// Stand-in for the GIS server's SOAP API value type (not served): a plain data holder with the members the server
// manager (part 019) reads.
package com.esri.arcgisws;

public class PropertyInfo {
	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	private EsriFieldType type;

	public EsriFieldType getType() {
		return type;
	}

	public void setType(EsriFieldType type) {
		this.type = type;
	}

}
