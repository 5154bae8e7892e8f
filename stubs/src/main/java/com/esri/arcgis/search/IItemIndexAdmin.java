// Stand-in for the GIS engine's server-side search index (com.esri.arcgis.search), used by the search test clients (002/003).
package com.esri.arcgis.search;

import java.io.IOException;

public interface IItemIndexAdmin {
	void setIndexFolder(String folder) throws IOException;

	String getIndexFolder() throws IOException;

	String getIndexName() throws IOException;

	void startIndexing(boolean create, boolean backup) throws IOException;

	void endIndexing() throws IOException;
}
