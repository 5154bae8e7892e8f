// Stand-in for the GIS engine's server-side search index (com.esri.arcgis.search), used by the search test clients (002/003).
package com.esri.arcgis.search;

import java.io.IOException;

public interface IItemIndex {
	void addItemInfo(ItemInfo info) throws IOException;

	void updateItemInfo(ItemInfo info) throws IOException;

	void deleteItemInfo(String catalogPath) throws IOException;

	boolean isItemInfoExists(String catalogPath) throws IOException;

	int getItemInfoCount() throws IOException;
}
