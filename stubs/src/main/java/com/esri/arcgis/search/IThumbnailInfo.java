// Stand-in for the GIS engine's server-side search index (com.esri.arcgis.search), used by the search test clients (002/003).
package com.esri.arcgis.search;

import java.io.IOException;

public interface IThumbnailInfo {
	void setURL(String url) throws IOException;

	String getURL() throws IOException;

	void setEmbeddedData(byte[] data) throws IOException;
}
