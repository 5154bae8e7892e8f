// Stand-in for the platform's stored item (com.esri.arcgis.carbon.persistence, not in this repo).
package com.esri.arcgis.carbon.persistence;

public abstract class AbstractItem {
	private final String name;

	protected AbstractItem(String name) { this.name = name; }

	public String getName() { return name; }
}
