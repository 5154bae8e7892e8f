// Stand-in for the GIS engine's server-side search index (com.esri.arcgis.search), used by the search test clients (002/003).
package com.esri.arcgis.search;

public class GPItemIndex extends JItemIndex {
	public static String getClsid() {
		return GPItemIndex.class.getName();
	}

	public void setIndexName(String name) {
		this.name = name;
	}
}
